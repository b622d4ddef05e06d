/*
 * Keeps one shared WebSocket client and reports its life cycle as JSON events to a listener
 * context. open replaces any earlier client, builds a draft with the given subprotocols and starts
 * connecting; each callback then sends an event with an "evenType" of Connected, ReturnData,
 * Closed or Error through moduleListenerContext. Once a connection opens, a Handler-driven
 * runnable repeats every mStep seconds, sending mPingData while open and, when mIsAutoConnect is
 * set, calling reconnect on that same client. The public fields are read on every run or callback,
 * so changes to them apply to the next run or event.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebScoketSingle {
    /**
     * Created lazily by shareSingle; every caller shares this instance and its one client.
     */
    private static WebScoketSingle webScoketSingle = null;

    public WebSocketClient webSocketClient;
    public boolean mIsBtyes = false;//数据类型
    public boolean mIsAutoConnect = false;//是否自动重连
    /**
     * Seconds between runs of the keep-alive runnable; onOpen starts the loop only when this is
     * above zero.
     */
    public int mStep = 1;
    /**
     * Sent as a text frame on each run while the connection is open.
     */
    public String mPingData = "ping";
    public UZModuleContext moduleListenerContext;//监听回调函数

    /**
     * The no-argument constructor binds to the looper of the thread that first builds the
     * singleton, so every run executes there.
     */
    private Handler handler = new Handler();
    /**
     * Runs on the handler's thread every mStep seconds: pings while open, and if auto-reconnect is
     * set, reconnects while closed or closing and waits while an attempt is still connecting.
     */
    private Runnable runnable = new Runnable() {
        // synchronized locks the Runnable itself, so two runs never overlap, though client
        // callbacks on other threads are not blocked.
        @Override
        public synchronized void run() {
            if (webSocketClient == null) {
                // A null client ends the loop: this run posts nothing, and any pending copy is
                // dropped.
                handler.removeCallbacks(this);
            } else {
                //连接成功
                if (getReadyState().equals(ReadyState.OPEN)) {
                    try {
                        webSocketClient.send(mPingData);
                        // The next run is posted only after the send succeeds, so a send that
                        // throws stops the loop.
                        handler.postDelayed(this, mStep * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //自动重连
                else if (mIsAutoConnect && (getReadyState().equals(ReadyState.CLOSED) || getReadyState().equals(ReadyState.CLOSING))) {
                    // The reconnect event is reported right after reconnect is started, before the
                    // connection is actually open.
                    // The next run is posted before reconnect starts, so the attempt's onOpen can
                    // take it off and leave a single loop.
                    handler.postDelayed(this, mStep * 1000);
                    webSocketClient.reconnect();
                    if (moduleListenerContext != null) {
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret, "status", true);
                        setJSONObject(ret, "evenType", "reConnect");
                        moduleListenerContext.success(ret, false);
                    }
                }
                //重连中
                else if (mIsAutoConnect) {
                    // Still NOT_YET_CONNECTED or mid-handshake, so check again after another mStep
                    // seconds without starting a second attempt.
                    handler.postDelayed(this, mStep * 1000);
                }
            }
        }
    };

    public static WebScoketSingle shareSingle() {
        if (webScoketSingle == null) {
            webScoketSingle = new WebScoketSingle();
        }
        return webScoketSingle;
    }

    public void open(String url, Map<String, String> headers, JSONArray protocol) throws Exception {
        // Closing the old client first ensures only one client and one ping loop exist at a time.
        resetWebSocket();
        List<IExtension> inputExtensions = new ArrayList<IExtension>();
        List<IProtocol> inputProtocols = new ArrayList<IProtocol>();
        Draft draft = new Draft_6455();
        // Each non-empty name adds one DefaultExtension and one Protocol; for example ["chat", ""]
        // yields one of each for "chat". An empty or null array keeps the plain Draft_6455.
        if (protocol != null && protocol.length() > 0) {
            for (int i = 0; i < protocol.length(); i++) {
                String temp = protocol.optString(i);
                if (!TextUtils.isEmpty(temp)) {
                    inputExtensions.add(new DefaultExtension());
                    inputProtocols.add(new Protocol(temp));
                }
            }
            draft = new Draft_6455(inputExtensions, inputProtocols);
        }
        // Callbacks run on the client library's own thread, not on the handler's thread.
        webSocketClient = new WebSocketClient(new URI(url), draft, headers) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // The first run comes after one second, whatever mStep is. Removing pending runs
                // first stops a reconnect's onOpen from adding a second loop.
                if (mStep > 0) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1000);
                }
                //发送连接信息
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "Connected");
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onMessage(String message) {
                //发送消息
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "ReturnData");
                    setJSONObject(ret, "data", message);
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                //发送字节消息
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "ReturnData");
                    // Binary frames are decoded as UTF-8 text; bytes that fail to decode are
                    // reported as an empty string.
                    setJSONObject(ret, "data", ByteBufferTool.getString(bytes));
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                // With auto-reconnect on, the client and the pending runnable are kept so the loop
                // can call reconnect on the same client. A client that open has replaced clears
                // nothing.
                if (!mIsAutoConnect && webSocketClient == this) {
                    //不自动重连
                    webSocketClient = null;
                    handler.removeCallbacks(runnable);
                }
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "Closed");
                    // Uses the close code and reason passed in by the library.
                    setJSONObject(ret, "errorCode", code);
                    setJSONObject(ret, "errorMesage", reason);
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onError(Exception e) {
                //发送错误信息
                if (!mIsAutoConnect && webSocketClient == this) {
                    //不自动重连
                    webSocketClient = null;
                    handler.removeCallbacks(runnable);
                }
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "Error");
                    // A null exception message becomes an empty string through setJSONObject.
                    setJSONObject(ret, "errorMesage", e.getMessage());
                    moduleListenerContext.success(ret, false);
                }

            }
        };
        // connect returns at once; the outcome arrives later through onOpen or onError.
        webSocketClient.connect();
    }


    public ReadyState getReadyState() {

        // A missing client is reported as NOT_YET_CONNECTED instead of throwing.
        return webSocketClient == null ? ReadyState.NOT_YET_CONNECTED : webSocketClient.getReadyState();
    }

    public void resetWebSocket() {
        if (webSocketClient != null) {
            try {
                webSocketClient.close();
                handler.removeCallbacks(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if close throws, and once cleared, any later callbacks from the closed
                // client no longer match the field.
                webSocketClient = null;
            }
        }
    }

    /**
     * Stores null as "" so the key is still present, skips empty keys, and prints and ignores a
     * JSONException, such as one thrown for a NaN double.
     */
    public void setJSONObject(JSONObject data, String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                if (value == null) {
                    data.put(key, "");
                } else {
                    data.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
