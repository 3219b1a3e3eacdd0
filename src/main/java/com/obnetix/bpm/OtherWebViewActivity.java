package com.obnetix.bpm;

import android.os.Bundle;

/**
 * The second window that the page opens: shows the page given in extra "domain".
 */
public class OtherWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        BpmWebView webView = (BpmWebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("domain"));
    }
}
