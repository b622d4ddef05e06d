package com.minetix.zhaofei.websocket;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import echo.EchoServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the APICloud engine's part for the WebSocket module: opens -Durl (or the echo server's),
 * sends -Ddata, reads the state and closes, printing each event and reply.
 * Run: mvn -B test -Dtest=WebSocketExample [-Durl=ws://...] [-Ddata=...]
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample {
    @Test
    public void openSendClose() throws Exception {
        EchoServer server = new EchoServer();
        // The echo server starts even when -Durl is given, but it is then left unused.
        String url = server.startAndGetUrl();
        // With an empty isGlobal the page uses the shared connection.
        ApiCloudHost host = new ApiCloudHost("");
        WebSocketModule module = host.module;
        UZModuleContext.Callback print = (ret, err) -> System.out.println("reply: " + ret + (err == null ? "" : " " + err));
        JSONObject open = new JSONObject().put("url", System.getProperty("url", url));
        module.jsmethod_open(new UZModuleContext(open, print));
        System.out.println("event: " + host.await("Connected"));
        JSONObject send = new JSONObject().put("data", System.getProperty("data", "hello"));
        module.jsmethod_send(new UZModuleContext(send, print));
        // The echo of the sent data comes back as a ReturnData event.
        System.out.println("event: " + host.await("ReturnData"));
        // The state is read from the synchronous call's return value.
        System.out.println("state: " + module.jsmethod_getConnectState_sync(new UZModuleContext(null, print)));
        module.jsmethod_close(new UZModuleContext(null, print));
        System.out.println("event: " + host.await("Closed"));
        // Stopping the server last keeps it alive until the close has been seen.
        server.stop();
    }
}
