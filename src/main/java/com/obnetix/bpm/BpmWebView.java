package com.obnetix.bpm;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of web_view_activity.
 */
public class BpmWebView extends WebView {

    public BpmWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the page's scripts reach other origins (Android 4.1 and later).
     */
    public void enablecrossdomain41() {
        getSettings().setAllowUniversalAccessFromFileURLs(true);
    }
}
