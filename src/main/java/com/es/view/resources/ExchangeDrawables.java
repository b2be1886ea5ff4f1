/*
 * Turns drawable resource names into resource ids at run time through ResourceHelper instead of
 * compiled R constants. The drawables must exist by these exact names in the host app's resources
 * for the lookups to find them. Each getter fetches the ResourceHelper for the given context on
 * every call and adds no logic of its own.
 */
package com.es.view.resources;

import android.content.Context;

import com.es.common.ResourceHelper;

/**
 * Renaming a drawable file needs the matching string here changed too. Nothing at compile time
 * ties the two together.
 */
public class ExchangeDrawables {
    /**
     * The collapsed and expanded backgrounds come as pairs for the bottom and top switchers.
     */
    public static int getBottomSwitcherCollapsedBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_bottom_switcher_collapsed_background");
    }

    public static int getTopSwitcherExpandedBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_top_switcher_expanded_background");
    }

    public static int getTopSwitcherCollapsedBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_top_switcher_collapsed_background");
    }

    /**
     * getBanTop and getBanTopReverse return separate drawables rather than one image flipped in
     * code.
     */
    public static int getBanTop(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_ban_top");
    }

    public static int getBanTopReverse(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_ban_top_reverse");
    }

    public static int getLoading(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_loading");
    }

    public static int getBottomSwitcherExpandedBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_bottom_switcher_expanded_background");
    }

    /**
     * The resource name differs from the method name, so search for the string when tracing this
     * drawable.
     */
    public static int getPlaceholder(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_zhanwei");
    }

    public static int getGridMore(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_grid_more");
    }

    /**
     * The plain and clicked landscape backgrounds are separate drawables, and the selector below
     * is a third, distinct resource.
     */
    public static int getLandscapeBackgroundClicked(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_landscape_background_clicked");
    }

    public static int getLandscapeBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_landscape_background");
    }

    public static int getLandscapeBackgroundSelector(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_landscape_background_selector");
    }

    /**
     * The names ending in selector refer to state-list drawables, unlike the single images around
     * them.
     */
    public static int getBannerDownloadButtonSelector(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_banner_download_button_selector");
    }

    public static int getButtonOpenBannerSelector(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_button_open_banner_selector");
    }

    public static int getPartnersBannerBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_partners_banner_bg");
    }

    public static int getIconOpen(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_icon_open");
    }

    public static int getIconWeb(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_icon_web");
    }

    public static int getIconDownload(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_icon_download");
    }

    public static int getStandaloneBackground(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_standalone_bg");
    }

    /**
     * LandingImageReceiver uses this drawable as the landing image's default picture.
     */
    public static int getHandlerRc(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_handler_rc");
    }

    /**
     * The browse, download and open action selectors are looked up separately, so each can be
     * changed without touching the others.
     */
    public static int getAdActionBrowseSelector(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_ad_action_browse_selector");
    }

    public static int getAdActionDownloadSelector(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_ad_action_download_selector");
    }

    public static int getAdActionOpenSelector(Context context) {
        return ResourceHelper.getInstance(context).getDrawableId("exchange_ad_action_open_selector");
    }
}
