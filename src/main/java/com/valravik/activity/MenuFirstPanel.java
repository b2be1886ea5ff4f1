/*
 * Shows a paged list of recommended contacts for MenuActivity's first panel, as a grid or as a
 * list according to a mode mark stored in AppFactory. onCreate resets the paging state and builds
 * the views. onFocus or onResume then fills the top bar and starts the first page when page is 0.
 * asyncLoadMoreContact fetches each page through NetAccess.search and appends it to the current
 * adapter. All state lives in static fields shared across calls, so onCreate must run before the
 * others and onDestroy resets them. Further pages are pulled by an add-more view: a footer in list
 * mode, and a bar under the grid that slides in when the grid is scrolled to its end.
 */
package com.valravik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.utils.ViewUtils;
import com.valravik.R;
import com.valravik.adapter.MemberItemHolder;
import com.valravik.adapter.RecentContactItemAdapter;
import com.valravik.adapter.RecommendItemAdapter;
import com.valravik.controls.ControlUtil;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.SearchCondition;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TnImageView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Every member is static, so the panel holds one set of state at a time, bound to a single
 * MenuActivity through the activity field.
 */
public class MenuFirstPanel {
    /**
     * Dialog shown by showProgressDialog just before a profile is opened; onStop cancels it if it
     * is still showing.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set by onCreate and onResume and nulled by onDestroy; the load callback checks
     * ActivityGlobal.isActive before touching views.
     */
    private static MenuActivity activity;

    /**
     * True while a page request or a view rebuild runs; asyncLoadMoreContact returns early while
     * it is set, so at most one request is in flight.
     */
    private static boolean isBusy = false;
    /**
     * Set once a page comes back shorter than pageCount; it blocks further loads until clear,
     * onCreate or onDestroy resets it.
     */
    private static boolean isEnd = false;
    /**
     * Number of the last page requested; 0 means nothing has been requested yet, which is the
     * condition onFocus and onResume use to start the first load.
     */
    private static int page = 0;
    /**
     * Page size sent to the search, and also the end threshold: a page of 28 keeps paging, while
     * 27 or fewer sets isEnd.
     */
    private static int pageCount = 28;
    /**
     * Filter for the search; null makes getSearchCondition build the default from the session on
     * the next request.
     */
    private static SearchCondition searchCondition;
    /**
     * Parent view that refreshViewContainer empties and refills on every grid/list switch.
     */
    private static LinearLayout container;
    /**
     * Mode captured at the last rebuild; it picks which add-more view and which loading switch
     * apply.
     */
    private static boolean isGrid;
    /**
     * Adapter of the current grid or list; each rebuild replaces it, carrying the loaded contacts
     * over to the new one.
     */
    private static RecommendItemAdapter adapter;
    private static View addListMoreView;
    /**
     * Bar placed under the GridView in grid mode; onGridLoadMore and hideAddMoreView show and hide
     * it with animations.
     */
    private static View addGridMoreView;

    // {{--------------recommendlist---------------------
    public static void onCreate(MenuActivity activity, Bundle savedInstanceState) {
        // Resetting page to 0 makes the next onFocus or onResume start the first load, and a null
        // searchCondition falls back to the default filter.
        page = 0;
        isBusy = false;
        isEnd = false;
        searchCondition = null;
        MenuFirstPanel.activity = activity;
        activity.setFirstPanelView(R.layout.recommendlist);
        container = (LinearLayout) activity.findViewById(R.id.recommend_container);
        // The left top-bar button, which toggles grid/list mode, stays disabled until a load
        // finishes, the network check fails, or onStop runs; each of these re-enables it.
        activity.makeTopBarLeftButtonDisable();
        // Two footer views are inflated because a view can have only one parent, and the list and
        // grid layouts each hold their own; both share one click listener.
        addListMoreView = View.inflate(activity, R.layout.tn_add_more_entity, null);
        addListMoreView.findViewById(R.id.add_more_btn).setOnClickListener(onAddMoreBtnClickListener);
        addGridMoreView = View.inflate(activity, R.layout.tn_add_more_entity, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addGridMoreView.setLayoutParams(lp);
        addGridMoreView.findViewById(R.id.add_more_btn).setOnClickListener(onAddMoreBtnClickListener);
        refreshViewContainer();
    }

    /**
     * Rebuilds the content as a GridView or ListView according to the stored mark, moving the
     * previous adapter's contacts into the new adapter so that switching mode keeps the loaded
     * data. isBusy is held for the whole rebuild.
     */
    private static void refreshViewContainer() {
        isBusy = true;

        isGrid = AppFactory.getRecommendStatusMark();

        // Stays empty on the first build, when there is no earlier adapter to take contacts from.
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        if (null != adapter) {
            contacts = adapter.getContacts();
        }
        adapter = null;
        if (null != container) {
            container.removeAllViews();
        }

        if (isGrid) {
            GridView gridView = new GridView(activity);
            gridView.setNumColumns(GridView.AUTO_FIT);
            // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many 75dip columns as the width allows
            // and then widens them to fill it: a 320dip width with 1dip spacing gives 321 / 76 = 4
            // columns.
            gridView.setColumnWidth(ControlUtil.convertDimension("75dip"));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setHorizontalSpacing(ControlUtil.convertDimension("1dip"));
            gridView.setVerticalSpacing(ControlUtil.convertDimension("1dip"));
            gridView.setGravity(Gravity.CENTER);
            gridView.setBackgroundColor(Color.WHITE);

            adapter = new ImageAdapter(gridView);
            gridView.setOnItemClickListener(itemClickListener);
            gridView.setAdapter(adapter);
            gridView.setOnScrollListener(onGridScrollListener);

            LinearLayout.LayoutParams gridViewLayout = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 gives the grid the height left over after the add-more bar, which keeps the
            // bar at the bottom of the vertical layout.
            gridViewLayout.weight = 1.0f;
            gridView.setLayoutParams(gridViewLayout);
            // The bar may still be attached to the layout of an earlier grid build, and a view
            // that already has a parent cannot be added again.
            ViewUtils.RemoveParent(addGridMoreView);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(gridView);
            layout.addView(addGridMoreView);

            container.addView(layout);
        }
        else {
            View view = View.inflate(activity, R.layout.tn_recommendlist_list, null);
            ListView listView = (ListView) view.findViewById(R.id.recommendlist_list);

            ViewUtils.RemoveParent(addListMoreView);
            // The footer is added before setAdapter, the order that older Android releases require
            // for ListView footers.
            listView.addFooterView(addListMoreView);
            listView.setFooterDividersEnabled(true);

            // The instance initializer attaches listItemClickListener as soon as the adapter is
            // constructed.
            adapter = new RecentContactItemAdapter(listView, true)
            {
                {
                    this.setRecentContactItemListener(listItemClickListener);
                }
            };
            adapter.setShowDistance(true);

            listView.setAdapter(adapter);

            container.addView(view);
        }

        // The list object taken from the old adapter is handed over as is, then sorted. For
        // ImageAdapter the sort puts online contacts first and, within each group, nearer contacts
        // first.
        adapter.setContacts(contacts);
        adapter.sort();

        isBusy = false;
    }

    /**
     * Handles taps on list rows: a tap on the image or on the row opens the profile, and the
     * delete action does nothing on this panel.
     */
    private static RecentContactItemAdapter.RecentContactItemListener listItemClickListener = new RecentContactItemAdapter.RecentContactItemListener() {
        @Override
        public void onImageClicked(Contact tag) {
            toMemberView(tag);
        }

        @Override
        public void onDeleteBtnClicked(Contact tag) {
        }

        @Override
        public void onItemClicked(Contact tag) {
            toMemberView(tag);
        }
    };

    /**
     * Shared by both add-more views; it puts the view for the current mode into its loading state,
     * which also starts the request.
     */
    private static View.OnClickListener onAddMoreBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isGrid) {
              switchListAddMoreBtnLoading(true);
            }
            else {
                switchGridAddMoreBtnLoading(true);
            }
        }
    };

    /**
     * Shows the grid's add-more bar once the last item is visible, and hides it when the user
     * scrolls back up far enough.
     */
    private static AbsListView.OnScrollListener onGridScrollListener = new AbsListView.OnScrollListener() {
        // First visible position from the previous callback; a smaller value now means the user is
        // scrolling up.
        int lastFirstVisibleItem = 0;

        public void onScrollStateChanged(AbsListView listView, int scrollState) {
        }

        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // End reached: with first 20, 8 visible and 28 total, 20 + 8 == 28, so the bar is
            // shown. An empty grid (total 0) never triggers it.
            if (0 < totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
                onGridLoadMore();
            }
            else if (0 < totalItemCount && firstVisibleItem + visibleItemCount < totalItemCount - 3 && lastFirstVisibleItem > firstVisibleItem) {
                hideAddMoreView(null);
            }
            lastFirstVisibleItem = firstVisibleItem;
        }
    };

    /**
     * A grid position indexes the adapter's contacts directly, because the bar sits outside the
     * GridView rather than as an item in it.
     */
    private static AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null) {
                Contact contact = (Contact) adapter.getItem(position);
                toMemberView(contact);
            }
        }
    };

    /**
     * Shows a progress dialog, then opens EditViewProfileActivity with the contact serialized
     * under "contact"; onStop later cancels the dialog. Does nothing when the activity is gone or
     * finishing, or when there is no adapter.
     */
    private static void toMemberView(Contact contact) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (adapter != null) {
            MenuFirstPanel.showProgressDialog(MenuFirstPanel.activity.getString(R.string.forwarding));
            Intent intent = new Intent();
            intent.setClass(activity, EditViewProfileActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("contact", contact);
            intent.putExtras(extras);
            activity.startActivity(intent);
        }
    }

    /**
     * Callback run after the grid bar's hide animation ends, or immediately when no hide is
     * started.
     */
    private interface OnHideListener {
        void onHide();
    }

    /**
     * Set while the grid bar is shown, so repeated scroll callbacks at the end do not restart the
     * show animation; it is cleared when the bar hides or a grid load completes.
     */
    private static boolean loadGridMore = false;
    private static void onGridLoadMore() {
        if (!loadGridMore) {
            loadGridMore = true;
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.tn_show_add_more_view);
            animation.setAnimationListener(null);
            addGridMoreView.startAnimation(animation);
            addGridMoreView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guards against a second hide animation; a call made while one is running falls to the else
     * branch and runs its listener right away.
     */
    private static boolean hidingGridAddMoreView = false;
    /**
     * Slides the grid bar out only if it is visible and not already hiding, and runs the listener
     * when the animation ends; otherwise it runs the listener at once.
     */
    private static void hideAddMoreView(final OnHideListener listener) {
        if (!hidingGridAddMoreView && addGridMoreView.getVisibility() == View.VISIBLE) {
            hidingGridAddMoreView = true;
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.tn_hide_add_more_view);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flags are cleared only at the end of the animation, so the bar still
                    // counts as shown until it is actually gone.
                    loadGridMore = false;
                    hidingGridAddMoreView = false;
                    // GONE removes the bar from the layout, so the weighted grid takes back its
                    // height.
                    addGridMoreView.setVisibility(View.GONE);
                    if (null != listener) {
                        listener.onHide();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            addGridMoreView.startAnimation(animation);
        }
        else {
            if (null != listener) {
                listener.onHide();
            }
        }
    }

    /**
     * Builds the default filter lazily from the current session; it is called from doInBackground,
     * so the first creation can happen off the main thread.
     */
    private static SearchCondition getSearchCondition() {
        if (MenuFirstPanel.searchCondition == null) {
            MenuFirstPanel.searchCondition = SearchCondition.getDefaultCondition(AppFactory.getSession());
        }
        return MenuFirstPanel.searchCondition;
    }

    /**
     * Fetches the next page and appends it. When offline, it re-enables the toggle button and
     * offers wireless settings without changing page or isBusy. Otherwise it refuses while a
     * request is running or after the last page, then marks itself busy and starts an AsyncTask.
     */
    private static void asyncLoadMoreContact() {
        // A null result from networkAvailable is treated as having no connection.
        if (null == ActivityGlobal.networkAvailable()) {
            activity.makeTopBarLeftButtonEnable();
            ActivityGlobal.alert(activity, activity.getString(R.string.network_unavailable), false, new ActivityGlobal.AlertCallback()
            {
                @Override
                public void do_something()
                {
                    activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }

                @Override
                public void onCancel()
                {
                }
            });
            return;
        }

        if (isBusy || isEnd) {
            return;
        }
        isBusy = true;

        new AsyncTask<String, Void, NetResult<ArrayList<Contact>>>() {
            @Override
            protected void onPreExecute() {
                // The full-panel loading indicator appears only for the first fill; later pages
                // show progress on the add-more view instead.
                if (adapter.getCount() <= 0)
                    showLoading();
                // page is advanced on the main thread before doInBackground reads it, so the first
                // request asks for page 1, the next for page 2, and so on.
                page++;
            }

            @Override
            protected NetResult<ArrayList<Contact>> doInBackground(String... pStrings) {
                Log.v("MemberList", "load more contacts \n");

                Account account = AppFactory.getSession();

                // page and pageCount select the slice of results, filtered by the current or
                // default search condition.
                return NetAccess.search(
                  account,
                  100,
                  100,
                  page,
                  pageCount,
                  getSearchCondition());
            }

            @Override
            protected void onPostExecute(NetResult<ArrayList<Contact>> arrayListNetResult) {

                // Guards the case where the activity died or the adapter was dropped while the
                // request ran; the result is then discarded, and isBusy and the add-more view are
                // left as they were.
                if (!ActivityGlobal.isActive(activity) || adapter == null) {
                    return;
                }

                activity.makeTopBarLeftButtonEnable();

                if (arrayListNetResult != null && arrayListNetResult.isSuccess() && null != arrayListNetResult.getResult()) {
                    ArrayList<Contact> data = arrayListNetResult.getResult();

                    // The no-result placeholder appears only for an empty first page; an empty
                    // later page just ends paging.
                    if (page == 1 && data.isEmpty()) {
                        activity.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
                    }

                    // A short page marks the end: with pageCount 28, a page of 28 contacts keeps
                    // paging and a page of 0 to 27 stops it.
                    if (data.isEmpty() || data.size() < pageCount) {
                        isEnd = true;
                    }

                    // addItems merges duplicates, and in grid mode it may also drop trailing
                    // contacts so that every row is full.
                    adapter.addItems(data);
                    adapter.sort();
                    adapter.notifyDataSetChanged();

                    onLoadResultInAdapter();
                }
                else {
                    // On a failed request, page steps back so the next attempt asks for the same
                    // page again.
                    --page;
                }

                isBusy = false;
                closeLoading();

                // The list footer is made visible even in grid mode; the grid bar is handled
                // inside switchGridAddMoreBtnLoading.
                addListMoreView.setVisibility(View.VISIBLE);
                if (!isGrid) {
                    switchListAddMoreBtnLoading(false);
                }
                else {
                    switchGridAddMoreBtnLoading(false);
                }
            }
        }.execute("");
    }

    private static void onLoadResultInAdapter() {
    }

    /**
     * When logged in, it shows the nickname and ID with the toggle and search icons, and starts
     * the first page if nothing has been requested yet. When logged out, it shows the app name
     * with login and register texts.
     */
    public static void onFocus(MenuActivity activity) {
        activity.initialTopBarLeftAndRightView();

        Account account = AppFactory.getSession();

        if (account.isLogined()) {
            activity.setTopBarElementsVisibility(new int[]{View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE});
            String netname = account.getProfile().getNetname();
            // A null, blank or whitespace-only nickname becomes an empty string.
            netname = netname != null && netname.trim().length() > 0 ? netname : "";

            String userId = account.getUsrId()+"";
            activity.setCenterText(netname, "ID:"+userId);
            // The icon shows the mode that a tap switches to: the list icon while in grid mode,
            // and the grid icon while in list mode.
            if (AppFactory.getRecommendStatusMark()) {
                activity.setTopBarLeftIcon(R.drawable.icon_list);
            }
            else {
                activity.setTopBarLeftIcon(R.drawable.icon_grid);
            }
            activity.addTopBarRightIcon(R.drawable.icon_search);
            if (page == 0) {
                asyncLoadMoreContact();
            }
        } else {
            activity.addTopBarCenterText(activity.getString(R.string.app_name));
            activity.addTopBarLeftText(R.string.login);
            activity.addTopBarRightText(R.string.new_user_register);
        }
    }

    /**
     * Releases the adapter (the grid adapter frees its image cache) and resets paging so that a
     * later onCreate starts fresh.
     */
    public static void onDestroy(MenuActivity activity) {
        MenuFirstPanel.activity = null;
        if (null != adapter) {
            adapter.release();
        }
        adapter = null;
        searchCondition = null;
        page = 0;
        MenuFirstPanel.isBusy = false;
        MenuFirstPanel.isEnd = false;
    }

    /**
     * Empties the current adapter and resets paging, so the next load starts again at page 1.
     * Requires onCreate to have run, because it uses activity and adapter directly.
     */
    public static void clear() {
        activity.findViewById(R.id.no_result).setVisibility(View.GONE);
        isBusy = false;
        isEnd = false;
        page = 0;
        // A new list is passed rather than the old one being cleared, since the grid adapter keeps
        // whatever list object it is given.
        adapter.setContacts(new ArrayList<Contact>());
        adapter.notifyDataSetChanged();
    }

    public static void onTopBarRightButtonClicked() {
        MobclickAgent.onEvent(activity, "tn_click_recommend_tab", "搜索会员");
        ActivityGlobal.search(activity);
    }

    /**
     * Flips the stored mode, rebuilds the views with the loaded contacts carried over, and then
     * sets the icon for the now-opposite mode.
     */
    public static void onTopBarLeftButtonClicked() {
        AppFactory.toggleRecommendStatusMark();
        refreshViewContainer();

        MobclickAgent.onEvent(activity, "tn_click_recommend_tab", "样式切换");

        if (AppFactory.getRecommendStatusMark()) {
            activity.setTopBarLeftIcon(R.drawable.icon_list);
        }
        else {
            activity.setTopBarLeftIcon(R.drawable.icon_grid);
        }
    }

    /**
     * Only message code 4 redraws the rows; any other code is ignored.
     */
    public static void updateUI(Intent intent, int what) {
        if (4 == what) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Code 5 carries a changed contact under "contact"; update replaces the entry that Contact's
     * equals matches.
     */
    public static void updateCollectionUI(Intent intent, int what) {
        if (5 == what) {
            if (adapter != null)
            {
                Contact contact = (Contact) intent.getSerializableExtra("contact");
                adapter.update(contact);
            }
        }
    }

    public static void setSearchCondition(SearchCondition searchCondition) {
        MenuFirstPanel.searchCondition = searchCondition;
    }

    /**
     * Request code 3 with RESULT_OK carries a new filter under "condition". The list is cleared
     * and the filter stored, then onFocus reloads from page 1 because page is back at 0.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    clear();
                    SearchCondition condition = (SearchCondition) data.getSerializableExtra("condition");
                    MenuFirstPanel.setSearchCondition(condition);
                    onFocus(activity);
                    break;
                default:
                    break;
            }
        }
    }

    public static void onStart(MenuActivity activity) {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancels the dialog opened by toMemberView and re-enables the toggle button that onCreate
     * disabled.
     */
    public static void onStop(MenuActivity activity) {
        cancelProgressDialog();
        activity.makeTopBarLeftButtonEnable();
    }

    // {{--------------ProgressDialog---------------------
    private static void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Each call replaces the stored reference with a new dialog, so onStop can cancel only the
     * latest one.
     */
    private static void showProgressDialog(String msg) {
        progressDialog = ValravikUtil.getRrogressDialog(activity, msg);
        progressDialog.show();
    }

    /**
     * Sets up the same top bar as onFocus, but also binds the static activity to the resumed
     * instance and tolerates a contact-less profile by checking for null.
     */
    public static void onResume(MenuActivity activity) {
        activity.initialTopBarLeftAndRightView();

        Account account = AppFactory.getSession();

        if (account.isLogined()) {
            MenuFirstPanel.activity = activity;
            MenuFirstPanel.activity.setTopBarElementsVisibility(new int[]{View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE});
            if (AppFactory.getRecommendStatusMark()) {
                MenuFirstPanel.activity.setTopBarLeftIcon(R.drawable.icon_list);
            }
            else {
                MenuFirstPanel.activity.setTopBarLeftIcon(R.drawable.icon_grid);
            }
            String netname = null;
            Profile profile = account.getProfile();
            if (profile != null) {
                netname = profile.getNetname();
            }
            netname = netname != null && netname.trim().length() > 0 ? netname : "";

            MenuFirstPanel.activity.setCenterText(netname, "ID:" + account.getUsrId());
            MenuFirstPanel.activity.addTopBarRightIcon(R.drawable.icon_search);
            MenuFirstPanel.activity = activity;
            if (page == 0) {
                asyncLoadMoreContact();
            }
        } else {
            activity.addTopBarCenterText(activity.getString(R.string.app_name));
            activity.addTopBarLeftText(R.string.login);
            activity.addTopBarRightText(R.string.new_user_register);
        }
    }

    /**
     * Both loading helpers do nothing when no activity is bound, for example after onDestroy.
     */
    private static void showLoading() {
        if (activity != null) {
            activity.findViewById(R.id.loading_container1).setVisibility(View.VISIBLE);
        }
    }

    private static void closeLoading() {
        if (activity != null) {
            activity.findViewById(R.id.loading_container1).setVisibility(View.GONE);
        }
    }

    // The add-more button holds a progress indicator (child 0) and a label (child 1)
    private static void switchListAddMoreBtnLoading(boolean loading) {
        View button = addListMoreView.findViewById(R.id.add_more_btn);
        TextView label = (TextView) ((ViewGroup) button).getChildAt(1);
        View progress = ((ViewGroup) button).getChildAt(0);
        if (loading) {
            // Starting the load comes first; the button shows loading only while a request is in
            // progress, since that request changes the button back when it finishes.
            asyncLoadMoreContact();
            if (!isBusy) {
                return;
            }
            progress.setVisibility(View.VISIBLE);
            label.setText("加载中...");
            // While loading, the outer view is made unclickable and loses its listener; finishing
            // restores both.
            addListMoreView.setClickable(false);
            addListMoreView.setOnClickListener(null);
        }
        else {
            addListMoreView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            label.setText("加载更多");
            addListMoreView.setClickable(true);
            addListMoreView.setOnClickListener(onAddMoreBtnClickListener);
        }
    }

    /**
     * Grid version of the list switch. On finish it first hides the bar, and only after the hide
     * animation restores the idle label and click handling.
     */
    private static void switchGridAddMoreBtnLoading(boolean loading) {
        View button = addGridMoreView.findViewById(R.id.add_more_btn);
        final TextView label = (TextView) ((ViewGroup) button).getChildAt(1);
        final View progress = ((ViewGroup) button).getChildAt(0);
        if (loading) {
            asyncLoadMoreContact();
            if (!isBusy) {
                return;
            }
            progress.setVisibility(View.VISIBLE);
            label.setText("加载中...");
            addGridMoreView.setClickable(false);
            addGridMoreView.setOnClickListener(null);
        }
        else {
            // Cleared before hiding, so a later scroll to the end can show the bar again.
            loadGridMore = false;
            hideAddMoreView(new OnHideListener() {
                @Override
                public void onHide() {
                    progress.setVisibility(View.GONE);
                    label.setText("加载更多");
                    addGridMoreView.setClickable(true);
                    addGridMoreView.setOnClickListener(onAddMoreBtnClickListener);
                }
            });
        }
    }

    /**
     * Grid adapter that keeps its own contact list and loads avatars through an ImageCacheUtil.
     * Each cell's head image is tagged with its avatar URL so the cache callback can find the cell
     * still showing that URL.
     */
    public static class ImageAdapter extends RecommendItemAdapter
    {
        private LayoutInflater inflater;
        /**
         * setContacts replaces this list wholesale, and getContacts returns this same object,
         * which refreshViewContainer hands on to the next adapter.
         */
        public ArrayList<Contact> contacts = new ArrayList<Contact>();
        private BitmapDrawable man_head;
        private BitmapDrawable woman_head;
        private ImageCacheUtil imageCacheUtil;
        /**
         * Runs when an avatar load ends. The cell is found by URL tag, so a recycled cell now
         * showing another contact is not touched. On failure the default head stays in place and
         * only the spinner is hidden.
         */
        private ImageCacheUtil.CallBack imageLoadCallback = new ImageCacheUtil.CallBack() {
            @Override
            public void success(String url, SoftReference<Drawable> softReference) {
                View view = gridView.findViewWithTag(url);
                if (view != null && view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    iv.setImageDrawable(softReference.get());
                    View parent = (View) iv.getParent();
                    View progress = parent.findViewById(R.id.progress);
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(String url) {
                View view = gridView.findViewWithTag(url);
                if (view != null && view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    View parent = (View) iv.getParent();
                    View progress = parent.findViewById(R.id.progress);
                    progress.setVisibility(View.GONE);
                }
            }
        };
        private GridView gridView;

        public ImageAdapter(GridView gridView)
        {
            Context context = gridView.getContext();
            this.gridView = gridView;
            inflater = LayoutInflater.from(context);
            woman_head = (BitmapDrawable) context.getResources().getDrawable(R.drawable.woman_head);
            man_head = (BitmapDrawable) context.getResources().getDrawable(R.drawable.man_head);

            imageCacheUtil = new ImageCacheUtil<String>(3, imageLoadCallback);
        }

        public int getCount()
        {
            return contacts.size();
        }

        public Object getItem(int position)
        {
            return contacts.get(position);
        }

        /**
         * The contact's user id serves as the item id.
         */
        public long getItemId(int position)
        {
            return contacts.get(position).getUsrId();
        }

        /**
         * Reuses the holder stored in a recycled cell, or builds a new one, then fills in the
         * name, distance, online, favourite and message badges, and the avatar.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MemberItemHolder holder;
            if (convertView == null)
            {
                // Make up a new view
                convertView = inflater.inflate(R.layout.memberlist_grid_entry, null);
                holder = new MemberItemHolder();
                holder.netNameText = (TextView) convertView.findViewById(R.id.memberListEntryNetName);
                holder.status = (ImageView) convertView.findViewById(R.id.memberListStatus);
                holder.head = (TnImageView) convertView.findViewById(R.id.memberListHead);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.messageIcon = (TextView) convertView.findViewById(R.id.memberHasMessage);
                holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.memberListCollection);
                holder.memberDistance = (TextView) convertView.findViewById(R.id.memberDistance);
                convertView.setTag(holder);
            }
            else
            {
                holder = (MemberItemHolder) convertView.getTag();
            }

            // set the content of the convertView
            final Contact contact = (Contact) getItem(position);

            String netname = contact.getNetname();
            holder.netNameText.setText(netname);
            // Distance is shown only when a current location is known; otherwise the text is
            // cleared so a recycled cell does not keep another contact's distance.
            if (null != RecordLocationUtil.getCurrentLocation()) {
                holder.memberDistance.setText(contact.getKm());
            }
            else {
                holder.memberDistance.setText("");
            }

            if (contact.isOnline()) {
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            if (contact.getFavorite()) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.GONE);
            }

            // The message badge needs both the flag and a non-null count.
            if (contact.hasMsg() && contact.getTotalOfMsg() != null) {
                holder.messageIcon.setVisibility(View.VISIBLE);
                holder.messageIcon.setText(String.valueOf(contact.getTotalOfMsg()));
            } else {
                holder.messageIcon.setVisibility(View.GONE);
            }

            Drawable defDraw;
            if (contact.isFemale()) {
                defDraw = woman_head;
            } else {
                defDraw = man_head;
            }

            final String url = getAvatarUrl(contact);
            // The identity comparison tells whether the cache handed back the default head, so the
            // spinner shows while that default is displayed.
            Drawable drawable = imageCacheUtil.getDrawable(url, defDraw);
            if (defDraw == drawable) {
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
            holder.head.setImageDrawable(drawable);
            // This tag is what imageLoadCallback searches for with findViewWithTag.
            holder.head.setTag(url);

            return convertView;
        }

        /**
         * Uses the custom URL when URLUtil sees it as http or https; otherwise it takes the
         * profile's head URL. Only when there is no profile does it fall back to a default image
         * chosen by gender.
         */
        private String getAvatarUrl(Contact contact)
        {
            String url = contact.getCustomurl();
            if (!URLUtil.isNetworkUrl(url)) {
                Profile profile = contact.getProfile();
                if (profile != null) {
                    url = profile.getHeadurl();
                }
                else {
                    if (contact.isFemale()) {
                        url = "http://img.dating-app.example/static/public/images/market_default/head_1_1.gif";
                    }
                    else {
                        url = "http://img.dating-app.example/static/public/images/market_default/head_1_2.gif";
                    }
                }
            }
            return url;
        }

        @Override
        public void release()
        {
            imageCacheUtil.release();
        }

        @Override
        public void setContacts(ArrayList<Contact> contacts)
        {
            this.contacts = contacts;
        }

        /**
         * Null user ids are skipped, and duplicates collapse in the set.
         */
        @Override
        public HashSet<Integer> getContactUserIds()
        {
            HashSet<Integer> userIds = new HashSet<Integer>();
            for (Contact contact : contacts)
            {
                Integer id = contact.getUsrId();
                if (id != null) {
                    userIds.add(id);
                }
            }
            return userIds;
        }

        @Override
        public ArrayList<Contact> getContacts()
        {
            return contacts;
        }

        /**
         * Appends each contact, first removing an equal one already present so it moves to the end
         * instead of appearing twice. Then, when more than 4 remain, trailing contacts are dropped
         * so the count is a multiple of 4: 30 contacts give mod 2, so the last two go, leaving 28.
         */
        @Override
        public void addItems(ArrayList<Contact> adds)
        {
            for (Contact add : adds)
            {
                int index = contacts.indexOf(add);
                if (index != -1)
                {
                    contacts.remove(index);
                }
                contacts.add(add);
            }
            if (getCount() > 4)
            {
                Integer mod = contacts.size() % 4;
                if (mod > 0)
                {
                    ArrayList<Contact> removed = new ArrayList<Contact>();
                    int size = contacts.size();
                    for (int i = 0; i < mod; i++)
                    {
                        // The tail is collected first and then removed by equals, because removing
                        // by index inside this loop would shift the entries still being read.
                        removed.add(contacts.get(size - (i + 1)));
                    }
                    for (Contact contact : removed)
                    {
                        contacts.remove(contact);
                    }
                }
            }
        }

        @Override
        public boolean update(Contact n)
        {
            // Matching uses Contact's equals; the method returns true whether or not a match was
            // found.
            final int index = contacts.indexOf(n);
            if (-1 != index)
            {
                contacts.set(index, n);
                notifyDataSetChanged();
            }
            return true;
        }

        /**
         * Sets preType 1 for contacts whose ids are in the set and 2 for all others, and returns
         * true only if at least one contact's value changed.
         */
        @Override
        public boolean markOnline(HashSet<Integer> onlineUsrIds)
        {
            boolean ret = false;
            for (Contact contact : contacts)
            {
                if (onlineUsrIds.contains(contact.getUsrId()))
                {
                    if (1 != contact.getPreType())
                    {
                        contact.setPreType(1);
                        ret = true;
                    }
                }
                else
                {
                    if (2 != contact.getPreType())
                    {
                        contact.setPreType(2);
                        ret = true;
                    }
                }
            }
            return ret;
        }

        /**
         * Online contacts sort before offline ones, and within each group a smaller distance comes
         * first: online at 5 and 2 plus offline at 1 sorts as 2, 5, 1.
         */
        @Override
        public void sort()
        {
            Collections.sort(contacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact contact, Contact contact2) {
                    int c;
                    if (contact.isOnline() == contact2.isOnline()) {
                        c = compareDistance(contact, contact2);
                    }
                    else if (contact.isOnline()) {
                        c = -1;
                    }
                    else {
                        c = 1;
                    }
                    return c;
                }

                private int compareDistance(Contact contact, Contact contact2) {
                    // Equal distances compare as 0, and Collections.sort is stable, so tied
                    // contacts keep their current order.
                    return contact.getDistance().equals(contact2.getDistance()) ? 0 : (contact.getDistance() > contact2.getDistance() ? 1 : -1);
                }
            });
        }
    }
}
