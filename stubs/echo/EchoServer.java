/*
 * Stand-in for the server that the WebSocket module talks to: a small echo server on 127.0.0.1,
 * on Java-WebSocket's WebSocketServer. It sends every text and binary frame back as it came, keeps
 * what it got (a String for text, a byte[] for binary) in `received`, and can drop its connections.
 */
package echo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public EchoServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts on a free loopback port and answers its ws:// url once the server listens. */
    public String startAndGetUrl() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("echo server did not start");
        }
        return "ws://127.0.0.1:" + getPort();
    }

    /** Closes every connection from the server's side, as a server going away would. */
    public void dropConnections() {
        for (WebSocket conn : getConnections()) {
            conn.close(CloseFrame.GOING_AWAY, "dropped");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.duplicate().get(bytes);
        received.add(bytes);
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
