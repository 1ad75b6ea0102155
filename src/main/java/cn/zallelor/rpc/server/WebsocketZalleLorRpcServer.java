/*
 * Serves RPC calls over an outbound WebSocket connection. The constructor builds the socket URL
 * and connects, and the verify string is sent once the socket opens. Each incoming text message is
 * parsed as an RpcBody and answered on the same socket with a body that carries the request id and
 * either the result or an error. Close and error events both lead to reconnection, which a shared
 * flag limits to one pending retry at a time.
 */
package cn.zallelor.rpc.server;

import cn.zallelor.rpc.ZalleLorRpcServer;
import cn.zallelor.rpc.SiriusLogger;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcError;
import cn.zallelor.siriuspro.error.MsgException;

import com.alibaba.fastjson2.JSONObject;

import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebsocketZalleLorRpcServer extends BasicsZalleLorRpcServer implements ZalleLorRpcServer {

    private String wsUrl;
    private WebSocketClient webSocket;

    @SneakyThrows
    public WebsocketZalleLorRpcServer(String siriusUrl, String packageName, String verify, SiriusLogger log) {
        super(log);
        this.wsUrl = String.format("%s/expand-websocket/%s", formatUrl(siriusUrl), packageName);
        connect(this.wsUrl, verify);
    }

    @SneakyThrows
    public WebsocketZalleLorRpcServer(String siriusUrl, String packageName, String verify) {
        // This constructor keeps the default PrintLog logger from the field initializer.
        this.wsUrl = String.format("%s/expand-websocket/%s", formatUrl(siriusUrl), packageName);
        connect(this.wsUrl, verify);
    }

    private String formatUrl(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        // Any protocol other than https maps to plain ws.
        String protocol = "https".equals(url.getProtocol()) ? "wss://" : "ws://";
        String host = url.getHost();
        int port = url.getPort();
        // getPort returns -1 when the URL has no explicit port, and then no port is appended.
        if (port != -1) host += ":" + port;
        return protocol + host;
    }

    @SneakyThrows
    private void connect(String wsUrl, String verify) {
        webSocket =  new WebSocketClient(new URI(wsUrl)) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                log.info("WS已连接到天狼星框架，正在发送验证包");
                send(verify);
            }

            @Override
            public void onMessage(String message) {
                // 解析请求
                RpcBody rpcBody;
                try {
                    rpcBody = JSONObject.parseObject(message, RpcBody.class);
                    // Messages that are not valid requests are dropped without a reply, whereas
                    // the HTTP server answers them with an error.
                    if (rpcBody.getId() == null) return;
                    if (rpcBody.getApi() == null) return;
                    if (rpcBody.getMethod() == null) return;
                } catch (Throwable ignored) { return; }
                // 发送响应
                RpcBody resultBody = new RpcBody().setId(rpcBody.getId());
                try {
                    Object result = getResult(rpcBody);
                    resultBody.setResult(result);
                } catch (Throwable e) {
                    // The cause chain is unwrapped as in the HTTP server: the first MsgException
                    // is reported, or else the innermost cause.
                    Throwable ex = e;
                    while (!(ex instanceof MsgException) && ex.getCause() != null) ex = ex.getCause();
                    RpcError rpcError = new RpcError().setErrorId(UUID.randomUUID().toString());
                    rpcError.setMessage(ex.getMessage());
                    log.error(String.format("程序调用错误，错误标记码：%s%n", rpcError.getErrorId()), e);
                    resultBody.setError(rpcError);
                }
                send(JSONObject.toJSONString(resultBody));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                log.warn("机器人服务器连接被断开,正在尝试重连...");
                reconnection();
            }

            @Override
            public void onError(Exception ex) {
                log.warn("连接机器人服务器异常，嵌套异常为 -> " + ex);
                log.warn("正在尝试重连...");
                reconnection();
            }
        };
        webSocket.connect();
    }

    /**
     * True while a delayed reconnect thread is pending, so that close and error callbacks firing
     * together start only one.
     */
    AtomicBoolean reconnectionState = new AtomicBoolean(false);
    private void reconnection() {
        try {
            // The socket is closed first, and any failure is ignored because it may already be
            // closed.
            webSocket.close();
        } catch (Throwable ignored) {}
        // The check and the set happen under the instance lock, so only one thread starts; the
        // flag is cleared in finally even when reconnect fails, so the next close or error can
        // schedule another try.
        synchronized (this) {
            if (!reconnectionState.get()) {
                reconnectionState.set(true);
                new Thread(() -> {
                    try {
                        // Waits three seconds before each reconnect attempt, so failures do not
                        // retry in a tight loop.
                        Thread.sleep(3000);
                        webSocket.reconnect();
                    } catch (Throwable ignored) {

                    } finally {
                        reconnectionState.set(false);
                    }
                }).start();
            }
        }
    }
}
