/*
 * Bridges page scripts to a WebSocket client: pages call open, send and close and read the
 * connection state, and connection events come back through one stored listener. Depending on the
 * isGlobal feature value, each call either works on the object returned by
 * WebScoketSingle.shareSingle() or on this module's own client, timer and listener fields. On the
 * module's own path, open stores the ping and auto-connect settings, builds a client and starts an
 * asynchronous connect. The client's callbacks then start the timer runnable, which pings and
 * reconnects, and report Connected, ReturnData, Closed and Error events. Events arrive only after
 * addEventListener has stored a listener; ones fired before that are dropped.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class WebSocketModule extends UZModule {

    /**
     * Name under which getIsGlobal looks up the isGlobal feature value.
     */
    private String modulename = "webSocket";
    /**
     * Default for send's isBtyes when a call leaves it out; open sets it.
     */
    private boolean mIsBtyes = false;
    /**
     * When true, onClose and onError keep the client and the timer keeps retrying reconnect();
     * open sets it.
     */
    private boolean mIsAutoConnect = false;
    /**
     * Seconds between timer ticks. A value of 0 or less means onOpen never starts the timer, so
     * there are neither pings nor automatic reconnects. With pingInterval 5, the first ping goes 1
     * s after Connected, then one every 5 s.
     */
    private int mStep = 1;
    /**
     * Text frame sent on each tick while the socket is open; open overwrites it with pingData,
     * which defaults to "ping".
     */
    private String mPingData = "ping";

    /**
     * Created with the module, so ticks run on the looper of the thread that built the module, not
     * on the socket thread that calls onOpen.
     */
    private Handler handler = new Handler();
    /**
     * Listener for this module's own client; while it is null, events from that client are
     * dropped.
     */
    private UZModuleContext moduleListenerContext;
    /**
     * This module's client. It is null before open, after resetWebSocket, and after a close or
     * error without auto-connect; getReadyState reports all of these as NOT_YET_CONNECTED.
     */
    private WebSocketClient webSocketClient;
    /**
     * 定时触发
     */
    private Runnable runnable = new Runnable() {
        // Runs on the handler's thread. When the socket is OPEN it sends mPingData every mStep
        // seconds. With auto-connect on, it reconnects when the socket is CLOSED or CLOSING and
        // keeps polling while an attempt is still connecting. Otherwise it does not re-post, so
        // the loop stops.
        @Override
        public synchronized void run() {
            // A client cleared by close, onClean or a non-auto-connect failure ends the loop here.
            if (webSocketClient == null) {
                handler.removeCallbacks(this);
            } else {
                if (getReadyState().equals(ReadyState.OPEN)) {
                    try {
                        webSocketClient.send(mPingData);
                        handler.postDelayed(this, mStep * 1000);
                    } catch (Exception e) {
                        // A failed send posts no next tick, so the loop ends here.
                        e.printStackTrace();
                    }
                } else if (mIsAutoConnect && (getReadyState().equals(ReadyState.CLOSED)
                        || getReadyState().equals(ReadyState.CLOSING))) {
                    // reconnect() runs while the timer keeps firing. The next tick sends a ping if
                    // the socket is OPEN, or retries if it is still CLOSED or CLOSING. The tick is
                    // posted first, so the attempt's onOpen can take it off and leave one loop.
                    handler.postDelayed(this, mStep * 1000);
                    webSocketClient.reconnect();
                    //回调
                    if (moduleListenerContext != null) {
                        // Sent as soon as the attempt starts; its outcome comes later as a
                        // Connected, Error or Closed event.
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret, "status", true);
                        setJSONObject(ret, "evenType", "reConnect");
                        moduleListenerContext.success(ret, false);
                    }
                } else if (mIsAutoConnect) {
                    handler.postDelayed(this, mStep * 1000);
                }
            }
        }
    };

    /**
     * 获取是否使用单例还是多例
     */
    private String getIsGlobal() {
        // A missing or empty feature value counts as "true", so the shared object is used unless
        // the app sets isGlobal otherwise.
        String isGlobal = getFeatureValue(modulename, "isGlobal");
        if (TextUtils.isEmpty(isGlobal)) {
            isGlobal = "true";
        }
        return isGlobal;
    }


    public WebSocketModule(UZWebView uzWebView) {
        super(uzWebView);
    }

    /**
     * 设置接收数据回调
     */
    public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
        String isGlobal = getIsGlobal();
        // The shared object is chosen when "true" ends with isGlobal, as with "true"; "false"
        // picks this module. A later call replaces the listener stored earlier.
        if ("true".endsWith(isGlobal)) {
            WebScoketSingle.shareSingle().moduleListenerContext = moduleContext;
        } else {
            this.moduleListenerContext = moduleContext;
        }

    }

    /**
     * 开启连接服务
     *
     * @param moduleContext APIcloud回调对象
     */
    public void jsmethod_open(final UZModuleContext moduleContext) {
        //参数： url、pingInterval、pingData、headers{}、protocols[]、isBtyes、isAutoConnect
        String url = moduleContext.optString("url");
        // pingInterval is in seconds and becomes mStep; the default 0 leaves the timer off.
        int pingInterval = moduleContext.optInt("pingInterval", 0);
        String pingData = moduleContext.optString("pingData", "ping");
        JSONObject headers = moduleContext.optJSONObject("headers");
        JSONArray protocols = moduleContext.optJSONArray("protocols");
        boolean isBtyes = moduleContext.optBoolean("isBtyes", false);
        boolean isAutoConnect = moduleContext.optBoolean("isAutoConnect", false);
        // An empty or missing url fails with code 1 before any state changes.
        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "code", 1);
            setJSONObject(err, "msg", "url不能为空");
            moduleContext.error(ret, err, true);
        } else {
            // Each header value is read with optString, so non-string values are sent as their
            // text form.
            Map<String, String> httpHeaders = new HashMap<>();
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = headers.optString(key, "");
                    httpHeaders.put(key, value);
                }

            }
            String isGlobal = getIsGlobal();
            if ("true".endsWith(isGlobal)) {
                // Only an OPEN connection is refused, with code 2; otherwise the settings are
                // copied onto the shared object before its open runs.
                if (WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.OPEN)) {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "code", 2);
                    setJSONObject(err, "msg", "已经存在连接，请先断开链接");
                    moduleContext.error(ret, err, true);
                    return;
                }
                WebScoketSingle.shareSingle().mStep = pingInterval;
                WebScoketSingle.shareSingle().mPingData = pingData;
                WebScoketSingle.shareSingle().mIsBtyes = isBtyes;
                WebScoketSingle.shareSingle().mIsAutoConnect = isAutoConnect;
                try {
                    // Any exception from the shared open is returned as code -1 with its message,
                    // and the success reply below is skipped.
                    WebScoketSingle.shareSingle().open(url, httpHeaders, protocols);
                } catch (Exception e) {
                    //语法错误、socke 错误
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "code", -1);
                    setJSONObject(err, "msg", e.getMessage());
                    moduleContext.error(ret, err, true);
                    return;
                }
            } else {
                //如果当前已经存在连接
                if (getReadyState().equals(ReadyState.OPEN)) {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "code", 2);
                    setJSONObject(err, "msg", "已经存在连接，请先断开链接");
                    moduleContext.error(ret, err, true);
                    return;
                }
                mStep = pingInterval;
                mPingData = pingData;
                mIsBtyes = isBtyes;
                mIsAutoConnect = isAutoConnect;
                try {
                    // Closes the old client and stops its timer first; after this the old client
                    // is no longer webSocketClient.
                    resetWebSocket();
                    //协议
                    List<IExtension> inputExtensions = new ArrayList<>();
                    List<IProtocol> inputProtocols = new ArrayList<>();
                    Draft draft = new Draft_6455();
                    // Each non-empty protocol name adds one Protocol and one DefaultExtension, so
                    // ["chat", "", "v2"] gives two of each. With no array or an empty one, the
                    // plain Draft_6455 is used.
                    if (protocols != null && protocols.length() > 0) {
                        for (int i = 0; i < protocols.length(); i++) {
                            String temp = protocols.optString(i);
                            if (!TextUtils.isEmpty(temp)) {
                                inputExtensions.add(new DefaultExtension());
                                inputProtocols.add(new Protocol(temp));
                            }
                        }
                        draft = new Draft_6455(inputExtensions, inputProtocols);
                    }
                    /**
                     * url, Draft protocolDraft, Map<String, String> httpHeaders
                     */
                    webSocketClient = new WebSocketClient(new URI(url), draft, httpHeaders) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            // A non-positive mStep leaves the timer off. Removing any pending tick
                            // first keeps a single loop after a reconnect.
                            if (mStep > 0) {
                                handler.removeCallbacks(runnable);
                                handler.postDelayed(runnable, 1000);
                            }
                            // Listener calls pass false, unlike the one-time replies to open, send
                            // and close, which pass true, because the same listener is called
                            // again for each later event.
                            if (moduleListenerContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "evenType", "Connected");
                                moduleListenerContext.success(ret, false);
                            }
                        }

                        @Override
                        public void onMessage(String message) {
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
                            if (moduleListenerContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "evenType", "ReturnData");
                                // Binary frames are reported with the same ReturnData event as
                                // text; ByteBufferTool.getString turns the bytes into the data
                                // string.
                                setJSONObject(ret, "data", ByteBufferTool.getString(bytes));
                                moduleListenerContext.success(ret, false);
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            // With auto-connect on, the client and timer are kept so the runnable
                            // can call reconnect() on the same object. A client that open has
                            // replaced clears nothing.
                            if (!mIsAutoConnect && webSocketClient == this) {
                                webSocketClient = null;
                                handler.removeCallbacks(runnable);
                            }
                            if (moduleListenerContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "evenType", "Closed");
                                // errorCode and errorMesage carry the close code and reason;
                                // whether the close was remote is not reported.
                                setJSONObject(ret, "errorCode", code);
                                setJSONObject(ret, "errorMesage", reason);
                                moduleListenerContext.success(ret, false);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Without auto-connect an error drops the current client, so send and
                            // close then answer code 1, as if open had not been called.
                            if (!mIsAutoConnect && webSocketClient == this) {
                                webSocketClient = null;
                                handler.removeCallbacks(runnable);
                            }
                            //回调错误信息
                            if (moduleListenerContext != null) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret, "status", true);
                                setJSONObject(ret, "evenType", "Error");
                                setJSONObject(ret, "errorMesage", e.getMessage());
                                moduleListenerContext.success(ret, false);
                            }
                        }
                    };
                    // connect() returns before the handshake ends, so the success reply below only
                    // means the attempt started; the result arrives later as a Connected, Error or
                    // Closed event.
                    webSocketClient.connect();
                } catch (Exception e) {
                    //语法错误、socke 错误
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "code", -1);
                    setJSONObject(err, "msg", e.getMessage());
                    moduleContext.error(ret, err, true);
                    return;
                }
            }
            /**
             * 返回结果
             */
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret, true);
        }

    }

    /**
     * 发送数据
     *
     * @param moduleContext APIcloud回调对象
     */
    public void jsmethod_send(UZModuleContext moduleContext) {
        //data、isBtyes
        boolean isBtyes;
        String isGlobal = getIsGlobal();
        if ("true".endsWith(isGlobal)) {
            // NOT_YET_CONNECTED gives code 1. That covers no client, and also a client whose
            // handshake has not finished. CLOSING or CLOSED gives code 2.
            if (WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            } else if (!WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.OPEN)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "连接未成功");
                moduleContext.error(ret, err, true);
                return;
            }
            // An isBtyes value in the call overrides the default stored by open.
            isBtyes = moduleContext.optBoolean("isBtyes", WebScoketSingle.shareSingle().mIsBtyes);
        } else {
            if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            } else if (!getReadyState().equals(ReadyState.OPEN)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "连接未成功");
                moduleContext.error(ret, err, true);
                return;
            }
            //数据是否是字节数据，true:字节数据
            isBtyes = moduleContext.optBoolean("isBtyes", mIsBtyes);
        }
        // Only a String or a JSONObject is sent, and a JSONObject goes as its JSON text. Any other
        // type, or missing data, fails with code -1.
        Object data = moduleContext.optObject("data");
        if (data instanceof String) {
            String temp = data.toString();
            if ("true".endsWith(isGlobal)) {
                // With isBtyes the text goes through ByteBufferTool.getByteBuffer and is sent as a
                // binary frame; otherwise it is sent as a text frame.
                if (isBtyes) {
                    WebScoketSingle.shareSingle().webSocketClient.send(ByteBufferTool.getByteBuffer(temp));
                } else {
                    WebScoketSingle.shareSingle().webSocketClient.send(temp);
                }
            } else {
                if (isBtyes) {
                    webSocketClient.send(ByteBufferTool.getByteBuffer(temp));
                } else {
                    webSocketClient.send(temp);
                }
            }
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret, true);
        } else if (data instanceof JSONObject) {
            String temp = data.toString();
            if ("true".endsWith(isGlobal)) {
                if (isBtyes) {
                    WebScoketSingle.shareSingle().webSocketClient.send(ByteBufferTool.getByteBuffer(temp));
                } else {
                    WebScoketSingle.shareSingle().webSocketClient.send(temp);
                }
            } else {
                if (isBtyes) {
                    webSocketClient.send(ByteBufferTool.getByteBuffer(temp));
                } else {
                    webSocketClient.send(temp);
                }
            }
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret, true);
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "code", -1);
            setJSONObject(err, "msg", "data is null");
            moduleContext.error(ret, err, true);
        }
    }

    /**
     * 关闭连接
     *
     * @param moduleContext APIcloud回调对象
     */
    public void jsmethod_close(UZModuleContext moduleContext) {
        String isGlobal = getIsGlobal();
        if ("true".endsWith(isGlobal)) {
            // Only a missing client gives code 1. A CLOSED client kept for auto-connect is still
            // reset, which also ends its retry loop.
            if (WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            }
            WebScoketSingle.shareSingle().resetWebSocket();
        } else {
            if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            }
            // resetWebSocket stops the timer and drops the client at once, without waiting for the
            // close handshake to finish.
            resetWebSocket();
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * 获取连接状态
     *
     * @param moduleContext APIcloud回调对象
     */
    public ModuleResult jsmethod_getConnectState_sync(UZModuleContext moduleContext) {
        String isGlobal = getIsGlobal();
        if ("true".endsWith(isGlobal)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            // State is the ReadyState name: NOT_YET_CONNECTED, OPEN, CLOSING or CLOSED. It is
            // returned directly rather than through a callback.
            setJSONObject(ret, "State", WebScoketSingle.shareSingle().getReadyState().name());
            return new ModuleResult(ret);
        } else {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "State", getReadyState().name());
            return new ModuleResult(ret);
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Only this module's own client and listener are cleared; the shared object is left as it
        // is.
        resetWebSocket();
        moduleListenerContext = null;
    }

    public ReadyState getReadyState() {
        // A null client maps to NOT_YET_CONNECTED, the same state a client reports before its
        // handshake finishes, so callers cannot tell the two apart.
        return webSocketClient == null ? ReadyState.NOT_YET_CONNECTED : webSocketClient.getReadyState();
    }

    public void resetWebSocket() {
        if (webSocketClient != null) {
            try {
                webSocketClient.close();
                // If close throws, this removal is skipped. The finally block still nulls the
                // client, though, so the next tick sees null and stops the loop itself.
                handler.removeCallbacks(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                webSocketClient = null;
            }
        }
    }

    public void setJSONObject(JSONObject data, String key, Object value) {
        try {
            // A JSONException from put, for example for a non-finite number, is printed and the
            // key is left unset, so callers carry on with a partial object.
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
