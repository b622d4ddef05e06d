/*
 * Stand-in for the APICloud engine's JS call: the arguments that JS passed, and the way back to
 * the JS callback (ret, and err on failure).
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    /** The JS side of the call. */
    public interface Callback {
        void call(JSONObject ret, JSONObject err);
    }

    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args == null ? new JSONObject() : args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public Object optObject(String name) {
        return args.opt(name);
    }

    /**
     * Both success and error ignore delete, so the callback stays callable; the engine drops it
     * after a call with delete true.
     */
    public void success(JSONObject ret, boolean delete) {
        callback.call(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.call(ret, err);
    }
}
