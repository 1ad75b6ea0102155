/*
 * Plays the host on loopback and is also used by the tests. httpHost serves
 * /api/plugin/<PKG>/sirius-rpc: it hands each body to an HttpZalleLorRpcServer and writes the R
 * back as JSON. WebsocketHost accepts /expand-websocket/<PKG>, waits for a connection's verify
 * message, then gives the client a WebsocketRpcProcessor and feeds it every later message. main
 * wires up both transports in turn: register a service, point a client's processor at the host,
 * call hello.
 */
package cn.zallelor.rpc.example;

import cn.zallelor.rpc.client.BasicsZalleLorRpcClient;
import cn.zallelor.rpc.client.processor.HttpRpcProcessor;
import cn.zallelor.rpc.client.processor.WebsocketRpcProcessor;
import cn.zallelor.rpc.server.HttpZalleLorRpcServer;
import cn.zallelor.rpc.server.WebsocketZalleLorRpcServer;
import cn.zallelor.siriuspro.web.pojo.BotHttpRequest;
import cn.zallelor.siriuspro.web.websocket.surface.WebsocketSession;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The library's example. It plays the host's part on loopback (an HTTP route and a WebSocket
 * endpoint), then calls a demo API over both transports and prints the results.
 */
public class Example {
    /**
     * PKG appears in both host paths and must match the name given to HttpRpcProcessor and
     * WebsocketZalleLorRpcServer.
     */
    public static final String PKG = "demo";

    public interface DemoApi {
        String hello(String name);
    }

    public static class DemoService implements DemoApi {
        @Override
        public String hello(String name) {
            return "hi " + name;
        }
    }

    /**
     * The host's HTTP route: hands each body to the server as a BotHttpRequest and writes the
     * returned R as JSON.
     */
    public static HttpServer httpHost(HttpZalleLorRpcServer server) throws IOException {
        // Port 0 picks a free port; callers read it back from getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/plugin/" + PKG + "/sirius-rpc", exchange -> {
            BotHttpRequest request = new BotHttpRequest();
            // The \A delimiter makes the whole stream one token; next() throws on an empty body.
            request.setBody(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            // The route sends 200 even when the R carries code 500, so the HTTP status reports
            // only transport failures.
            byte[] reply = JSONObject.toJSONString(server.parsecBotHttpRequest(request)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        return http;
    }

    /**
     * The host's WebSocket endpoint: takes a connection's first message as its verify text, then
     * sets a WebsocketRpcProcessor over it on the client and hands it each later message.
     */
    public static class WebsocketHost extends WebSocketServer {
        /**
         * Gets one permit per successful verify, so callers can wait for the first connection and
         * each reconnect.
         */
        public final Semaphore verified = new Semaphore(0);
        /**
         * Keyed by connection and concurrent, since callbacks may run on different threads.
         */
        private final Map<WebSocket, WebsocketRpcProcessor> processors = new ConcurrentHashMap<>();
        private final CountDownLatch started = new CountDownLatch(1);
        private final String verify;
        private final BasicsZalleLorRpcClient client;
        private final long timeOut;

        public WebsocketHost(String verify, BasicsZalleLorRpcClient client, long timeOut) throws InterruptedException {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.verify = verify;
            this.client = client;
            this.timeOut = timeOut;
            // start() runs the server on its own thread; waiting for onStart means the socket is
            // bound before getPort is used.
            start();
            started.await();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Only the plug-in's endpoint path stays open; a connection on any other path is
            // closed at once.
            if (!handshake.getResourceDescriptor().equals("/expand-websocket/" + PKG)) conn.close();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // A connection that has a processor is verified, so its messages are replies for that
            // processor.
            WebsocketRpcProcessor processor = processors.get(conn);
            if (processor != null) {
                processor.putMessage(message);
            } else if (!verify.equals(message)) {
                conn.close();
            } else {
                // The session forwards the processor's requests to this connection.
                processor = new WebsocketRpcProcessor(new WebsocketSession() {
                    @Override
                    public String getId() {
                        return conn.getRemoteSocketAddress().toString();
                    }

                    @Override
                    public void send(String text) {
                        conn.send(text);
                    }
                }, timeOut);
                processors.put(conn, processor);
                // Each verified connection replaces the client's processor, so after a reconnect
                // calls use the newest one.
                client.setProcessor(processor);
                verified.release();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            // Removing the entry means a reconnected socket has to verify again.
            processors.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {}

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        HttpZalleLorRpcServer httpServer = new HttpZalleLorRpcServer();
        httpServer.register(DemoApi.class, new DemoService());
        HttpServer http = httpHost(httpServer);
        BasicsZalleLorRpcClient httpClient = new BasicsZalleLorRpcClient();
        httpClient.setProcessor(new HttpRpcProcessor("http://127.0.0.1:" + http.getAddress().getPort(), PKG));
        System.out.println("HTTP -> " + httpClient.buildApi(DemoApi.class).hello("张三"));

        BasicsZalleLorRpcClient wsClient = new BasicsZalleLorRpcClient();
        WebsocketHost host = new WebsocketHost("demo-verify", wsClient, 5000);
        WebsocketZalleLorRpcServer wsServer = new WebsocketZalleLorRpcServer("http://127.0.0.1:" + host.getPort(), PKG, "demo-verify");
        wsServer.register(DemoApi.class, new DemoService());
        // Blocks until the server's verify arrives; a call before that would find no processor.
        host.verified.acquire();
        System.out.println("WebSocket -> " + wsClient.buildApi(DemoApi.class).hello("李四"));
        // The server reconnects by itself whenever its connection drops, so the example ends the JVM.
        System.exit(0);
    }
}
