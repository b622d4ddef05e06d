/*
 * Stand-in for the APICloud engine's answer to a synchronous (_sync) JS call: the engine hands
 * its JSON text back to JS.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
    private final JSONObject json;

    public ModuleResult(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
