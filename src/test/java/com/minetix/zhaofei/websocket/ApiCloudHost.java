package com.minetix.zhaofei.websocket;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The APICloud engine's part in tests: creates the module on a page whose configuration gives the
 * isGlobal feature, makes JS calls, and keeps the listener's events and each call's reply.
 */
class ApiCloudHost {
    final WebSocketModule module;
    final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    ApiCloudHost(String isGlobal) {
        // isGlobal becomes the webSocket module's feature parameter. The tests use "" and "false".
        module = new WebSocketModule(new UZWebView(Collections.singletonMap("webSocket",
                Collections.singletonMap("isGlobal", isGlobal))));
        // The listener is registered before any open, so every event of the connection is kept.
        module.jsmethod_addEventListener(new UZModuleContext(null, (ret, err) -> events.add(ret)));
    }

    /** The JS call's arguments as JSON text; answers {ret, err} of its reply. */
    static UZModuleContext call(String args, JSONObject[] reply) throws JSONException {
        return new UZModuleContext(new JSONObject(args), (ret, err) -> {
            // reply[0] gets ret and reply[1] gets err. Each reply overwrites the previous one.
            reply[0] = ret;
            reply[1] = err;
        });
    }

    /**
     * Runs the main looper, where the ping timer lives, until an event of that type comes; takes
     * it and leaves the others.
     */
    JSONObject await(String type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (JSONObject event : events) {
                // Only the event whose remove succeeds is returned, so an event is never taken
                // twice.
                if (type.equals(event.optString("evenType")) && events.remove(event)) {
                    return event;
                }
            }
            Thread.sleep(50);
            // 100 rounds of 50 ms sleep plus 50 ms of looper time give about 5 s of each before
            // failing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no " + type + " event");
    }
}
