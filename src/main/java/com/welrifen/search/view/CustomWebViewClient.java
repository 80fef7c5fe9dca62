/*
 * Makes a WebView load every URL it navigates to, rather than passing it elsewhere.
 */
package com.welrifen.search.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
