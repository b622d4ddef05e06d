/*
 * Stand-in for the APICloud engine's module base class: the engine creates each module with the
 * page's view and calls onClean when the page goes away.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public String getFeatureValue(String module, String key) {
        return webView.getFeatureValue(module, key);
    }

    protected void onClean() {
    }
}
