/*
 * Exercises WebSocketModule's JS methods against a local EchoServer; each test starts a fresh
 * server, and afterwards the shared WebScoketSingle connection is reset and the server stopped. A
 * host built with isGlobal empty uses that shared connection, while isGlobal false keeps the
 * module's own, so several tests run both kinds. Replies land in reply, events are awaited through
 * ApiCloudHost, and what the server got is read from its received queue.
 */
package com.minetix.zhaofei.websocket;

import static com.minetix.zhaofei.websocket.ApiCloudHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import echo.EchoServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketModuleTest {
    private final EchoServer server = new EchoServer();
    /**
     * Slot 0 holds the latest call's ret and slot 1 its err; each call overwrites both.
     */
    private final JSONObject[] reply = new JSONObject[2];
    private String url;

    @Before
    public void startServer() throws Exception {
        url = server.startAndGetUrl();
    }

    @After
    public void stopAll() throws Exception {
        // The global connection outlives the modules, so it is reset here to keep one test's
        // socket from reaching the next.
        WebScoketSingle.shareSingle().resetWebSocket();
        server.stop();
    }

    /**
     * Opens the module on the echo server with the given extra options and returns only once the
     * Connected event has arrived.
     */
    private ApiCloudHost openHost(String isGlobal, String options) throws Exception {
        ApiCloudHost host = new ApiCloudHost(isGlobal);
        JSONObject args = new JSONObject(options).put("url", url);
        host.module.jsmethod_open(call(args.toString(), reply));
        assertTrue(reply[0].getBoolean("status"));
        host.await("Connected");
        return host;
    }

    private String state(ApiCloudHost host) throws Exception {
        // The sync result is turned into text and parsed again to read its State field.
        return new JSONObject(host.module.jsmethod_getConnectState_sync(call("{}", reply)).toString()).getString("State");
    }

    private Object received() throws InterruptedException {
        // Waits up to 5 s for the server's next message: a String, or a byte[] when bytes were
        // sent.
        return server.received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void openConnectsAndRefusesBadCalls() throws Exception {
        ApiCloudHost host = new ApiCloudHost("");
        // An empty url answers err code 1 at once, and a url with a space in its host answers -1.
        host.module.jsmethod_open(call("{url: ''}", reply));
        assertEquals(1, reply[1].getInt("code"));
        host.module.jsmethod_open(call("{url: 'ws://bad host'}", reply));
        assertEquals(-1, reply[1].getInt("code"));
        int closedPort;
        // Binding port 0 and closing the socket yields a port that nothing listens on, so the
        // connect attempt ends in an Error event.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        host.module.jsmethod_open(call("{url: 'ws://127.0.0.1:" + closedPort + "'}", reply));
        host.await("Error");

        // Opened again while the first attempt still waits for its server: the first client's
        // late close leaves the new connection alone.
        for (String isGlobal : new String[] {"", "false"}) {
            host = new ApiCloudHost(isGlobal);
            try (ServerSocket slow = new ServerSocket(0)) {
                host.module.jsmethod_open(call("{url: 'ws://127.0.0.1:" + slow.getLocalPort() + "'}", reply));
                try (Socket first = slow.accept()) {
                    // Reading one byte waits until the first client's handshake has arrived, so
                    // the second open happens while the first still waits for its reply.
                    first.getInputStream().read();
                    host.module.jsmethod_open(call(new JSONObject().put("url", url).toString(), reply));
                    host.await("Connected");
                }
            }
            // Closing the slow server ends the first client with a Closed event, yet the state
            // must stay OPEN for the second connection.
            host.await("Closed");
            assertEquals("OPEN", state(host));
        }
        // Clears the global connection left open by the loop's first pass.
        WebScoketSingle.shareSingle().resetWebSocket();

        host = openHost("", "{}");
        host.module.jsmethod_open(call(new JSONObject().put("url", url).toString(), reply));
        // Opening again while connected answers code 2.
        assertEquals(2, reply[1].getInt("code"));
    }

    @Test
    public void sendsTextJsonAndBytes() throws Exception {
        ApiCloudHost host = new ApiCloudHost("");
        host.module.jsmethod_send(call("{data: 'early'}", reply));
        // Sending before any open answers code 1.
        assertEquals(1, reply[1].getInt("code"));

        host = openHost("", "{}");
        host.module.jsmethod_send(call("{data: 'hi'}", reply));
        assertEquals("hi", received());
        assertEquals("hi", host.await("ReturnData").getString("data"));

        // An object given as data reaches the server as compact JSON text.
        host.module.jsmethod_send(call("{data: {a: 1}}", reply));
        assertEquals("{\"a\":1}", received());
        host.await("ReturnData");

        // isBtyes true sends UTF-8 bytes, and the echoed ReturnData still carries the text.
        host.module.jsmethod_send(call("{data: 'raw', isBtyes: true}", reply));
        assertArrayEquals("raw".getBytes(StandardCharsets.UTF_8), (byte[]) received());
        assertEquals("raw", host.await("ReturnData").getString("data"));

        host.module.jsmethod_send(call("{}", reply));
        // A send without data answers -1.
        assertEquals(-1, reply[1].getInt("code"));
    }

    @Test
    public void closeAndConnectState() throws Exception {
        ApiCloudHost host = new ApiCloudHost("");
        host.module.jsmethod_close(call("{}", reply));
        // Closing with nothing open answers code 1.
        assertEquals(1, reply[1].getInt("code"));
        assertEquals("NOT_YET_CONNECTED", state(host));

        host = openHost("", "{}");
        assertEquals("OPEN", state(host));
        host.module.jsmethod_close(call("{}", reply));
        assertTrue(reply[0].getBoolean("status"));
        // A close made by the module is reported with code 1000, normal closure in WebSocket
        // terms, and the state goes back to NOT_YET_CONNECTED.
        assertEquals(1000, host.await("Closed").getInt("errorCode"));
        assertEquals("NOT_YET_CONNECTED", state(host));
    }

    @Test
    public void pingsEveryInterval() throws Exception {
        openHost("", "{pingInterval: 2, pingData: 'hb'}");
        // With pingInterval 2 the pingData comes 1 s after connecting, nothing more by 2 s, and
        // again at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("hb", received());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, server.received.poll(200, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("hb", received());
    }

    @Test
    public void reconnectsWhenTheServerDrops() throws Exception {
        // One host on the global connection and one on its own, both auto-reconnecting, see the
        // same drop.
        ApiCloudHost[] hosts = {openHost("", "{pingInterval: 3, isAutoConnect: true}"),
                openHost("false", "{pingInterval: 3, isAutoConnect: true}")};
        server.dropConnections();
        for (ApiCloudHost host : hosts) {
            host.await("Closed");
            host.await("reConnect");
            host.await("Connected");
            assertEquals("OPEN", state(host));
        }
        // One ping loop each after the reconnect: a ping 1 s after it, the next 3 s later.
        server.received.clear();
        // With one loop per host, two pings arrive within 1.5 s, then none until 3 s after the
        // reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("ping", received());
        assertEquals("ping", received());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(null, server.received.poll(200, TimeUnit.MILLISECONDS));
        // Only the non-global host's connection is closed here; the global one is reset after the
        // test.
        hosts[1].module.onClean();
    }

    @Test
    public void keepsReconnectingAfterAnAttemptThatHangs() throws Exception {
        ApiCloudHost[] hosts = {openHost("", "{pingInterval: 1, isAutoConnect: true}"),
                openHost("false", "{pingInterval: 1, isAutoConnect: true}")};
        int port = server.getPort();
        server.stop();
        // SO_REUSEADDR lets the silent socket take the echo server's port right after it stops.
        try (ServerSocket silent = new ServerSocket()) {
            // Takes connections and never answers, so each attempt stays connecting.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", port));
            for (ApiCloudHost host : hosts) {
                host.await("reConnect");
            }
            // Two seconds of looper time, twice pingInterval, pass while the attempts hang.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // After the silent socket closes, each host must still emit a further reConnect.
        for (ApiCloudHost host : hosts) {
            host.await("reConnect");
        }
        hosts[1].module.onClean();
    }

    @Test
    public void notGlobalUsesItsOwnConnectionUntilCleaned() throws Exception {
        // isBtyes given at open applies to later sends, so the plain text own arrives as bytes.
        ApiCloudHost host = openHost("false", "{isBtyes: true}");
        assertEquals("OPEN", state(host));
        // A non-global module leaves the shared connection untouched.
        assertEquals("NOT_YET_CONNECTED", WebScoketSingle.shareSingle().getReadyState().name());

        host.module.jsmethod_send(call("{data: 'own'}", reply));
        assertArrayEquals("own".getBytes(StandardCharsets.UTF_8), (byte[]) received());

        // onClean closes the module's own connection, and its state returns to NOT_YET_CONNECTED.
        host.module.onClean();
        assertEquals("NOT_YET_CONNECTED", state(host));
    }
}
