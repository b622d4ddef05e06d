/*
 * Stand-in for the APICloud engine's page view. The engine is a host program that no registry
 * serves; this holds only the feature parameters that the page's configuration gives each module
 * (module name, then parameter name, then value).
 */
package com.uzmap.pkg.uzcore;

import java.util.Collections;
import java.util.Map;

public class UZWebView {
    final Map<String, Map<String, String>> features;

    public UZWebView(Map<String, Map<String, String>> features) {
        this.features = features == null ? Collections.emptyMap() : features;
    }

    public String getFeatureValue(String module, String key) {
        Map<String, String> params = features.get(module);
        return params == null ? null : params.get(key);
    }
}
