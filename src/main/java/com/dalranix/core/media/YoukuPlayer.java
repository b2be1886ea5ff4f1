/*
 * WebView that plays a Flash video by loading an HTML embed tag whose SWF URL and autoplay flag
 * are substituted into a fixed template. JavaScript and plugins are enabled at construction. pause
 * and resume reflectively call WebView's onPause or onResume, then pause or resume the WebView
 * JavaScript timers, which apply to every WebView in the process.
 */
package com.dalranix.core.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YoukuPlayer extends WebView {

    private boolean autoPlay = false;

    public YoukuPlayer(Context context) {
        this(context, null, 0);
    }

    public YoukuPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public YoukuPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WebSettings mWebSettings = this.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setPluginsEnabled(true);
    }

    /**
     * play replaces the #swf_url# and #auto_play# markers; with autoPlay on, the flashvars entry
     * becomes "isAutoPlay=true".
     */
    private String baseData = "<embed " +
            "type=\"application/x-shockwave-flash\" src=\"#swf_url#\" id=\"movie_player\" name=\"movie_player\" bgcolor=\"#FFFFFF\" quality=\"high\" allowfullscreen=\"true\" " +
            "flashvars=\"isShowRelatedVideo=false&showAd=0&show_pre=1&show_next=1&#auto_play#&isDebug=false&UserID=&winType=interior&playMovie=true&MMControl=false&MMout=false&RecordCode=1001,1002,1003,1004,1005,1006,2001,3001,3002,3003,3004,3005,3007,3008,9999\" " +
            "pluginspage=\"http://www.macromedia.com/go/getflashplayer\" " +
            "width=\"100%\" height=\"100%\">" +
            "</embed>";


    /**
     * Only affects later play calls; a video already loaded keeps its flag.
     */
    public void setAutoPlay(boolean flag) {
        this.autoPlay = flag;
    }

    public void play(String videoSWF) {
        String html = baseData.replace("#swf_url#", videoSWF)
                .replace("#auto_play#", autoPlay ? "isAutoPlay=true" : "isAutoPlay=false");
        // The markup is loaded against an about:blank base URL.
        this.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }

    public void pause() {
        callHiddenWebViewMethod("onPause");
        this.pauseTimers();

    }

    public void resume() {
        callHiddenWebViewMethod("onResume");
        this.resumeTimers();

    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on this view; failures
     * are printed to standard output instead of thrown, so the timer call that follows still runs.
     */
    private void callHiddenWebViewMethod(String name) {
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(this);
        } catch (NoSuchMethodException e) {
            System.out.println("No such method: " + name + e);
        } catch (IllegalAccessException e) {
            System.out.println("Illegal Access: " + name + e);
        } catch (InvocationTargetException e) {
            System.out.println("Invocation Target Exception: " + name + e);
        }
    }

    /**
     * Replaces the page with an empty one, which removes the embedded player.
     */
    public void blank() {
        this.loadUrl("about:blank");
    }

}
