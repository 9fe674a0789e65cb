/*
 * Stand-in for Capacitor's Android Bridge, whose real package can't be built here: it holds the
 * WebView that shows the web page.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
