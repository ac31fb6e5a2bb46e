package com.calteto.app.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the link of its Intent's data inside the app
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Loads the Uri that Tools.openLinkInternal puts in the Intent's data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        //keep the pages it links to inside the app
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getDataString());
        setContentView(webview);
    }
}
