/*
 * Tests the WebSocket transport. In the first test the RPC server dials out to an
 * Example.WebsocketHost and sends the verify text, and the host then gives the client a processor
 * for that connection. Calls and errors must round-trip, and after the host drops the connection
 * the server must reconnect after a delay. The other tests check that an https host URL leads to a
 * TLS handshake, that a call with no reply times out, and that a reply sent before the caller
 * starts waiting is still delivered.
 */
package cn.zallelor.rpc;

import cn.zallelor.rpc.client.BasicsZalleLorRpcClient;
import cn.zallelor.rpc.client.processor.WebsocketRpcProcessor;
import cn.zallelor.rpc.example.Example;
import cn.zallelor.rpc.server.WebsocketZalleLorRpcServer;
import cn.zallelor.siriuspro.error.MsgException;
import cn.zallelor.siriuspro.web.websocket.surface.WebsocketSession;

import com.alibaba.fastjson2.JSONObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WebsocketTransportTest {

    @Test
    public void serverAnswersCallsAndReconnects() throws Exception {
        BasicsZalleLorRpcClient client = new BasicsZalleLorRpcClient();
        // The constructor returns only after the host has started, so its port is already bound
        // here.
        Example.WebsocketHost host = new Example.WebsocketHost("verify-me", client, 5000);
        // The server gets the host's http URL, the package name that picks the endpoint path, and
        // the verify text that must match the host's.
        WebsocketZalleLorRpcServer server = new WebsocketZalleLorRpcServer("http://127.0.0.1:" + host.getPort(), Example.PKG, "verify-me");
        server.register(TestApi.class, new TestApi.Service());
        // Calls can go through only once the server's verify message has made the host set a
        // processor on the client.
        assertTrue(host.verified.tryAcquire(5, TimeUnit.SECONDS));
        TestApi api = client.buildApi(TestApi.class);

        assertEquals("hi 张三", api.hello("张三"));
        assertTrue(assertThrows(MsgException.class, api::fail).getMessage().contains("bad thing"));

        // Closing every host-side connection forces a reconnect; the new permit shows a fresh
        // verify arrived, and the elapsed time shows the server waited at least 2.5 s first.
        long closed = System.currentTimeMillis();
        for (WebSocket conn : host.getConnections()) conn.close();
        assertTrue(host.verified.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - closed >= 2500);
        // The proxy built before the drop now runs over the new connection's processor.
        assertEquals(42L, api.twice(21));
    }

    @Test
    public void secureHostUrlConnectsOverTls() throws Exception {
        // A plain socket on a free loopback port poses as the host, so the first byte the server
        // sends can be read.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The constructor starts connecting by itself; nothing is registered and no call is
            // made.
            new WebsocketZalleLorRpcServer("https://127.0.0.1:" + listener.getLocalPort(), Example.PKG, "verify-me");
            try (Socket conn = listener.accept()) {
                // 0x16 starts a TLS handshake record; a plain ws connection starts with "GET".
                assertEquals(0x16, conn.getInputStream().read());
            }
        }
    }

    @Test
    public void callWithoutReplyTimesOut() {
        // A session that drops every message, so no reply can ever arrive.
        WebsocketSession silent = new WebsocketSession() {
            @Override
            public String getId() {
                return "silent";
            }

            @Override
            public void send(String text) {}
        };
        BasicsZalleLorRpcClient client = new BasicsZalleLorRpcClient();
        // A 200 ms timeout keeps the test short.
        client.setProcessor(new WebsocketRpcProcessor(silent, 200));
        TestApi api = client.buildApi(TestApi.class);
        assertEquals("RPC处理超时!", assertThrows(MsgException.class, () -> api.hello("x")).getMessage());
    }

    @Test
    public void replyBeforeTheWaitIsNotLost() {
        // The one-element array lets the session, built first, reach the processor created after
        // it.
        WebsocketRpcProcessor[] processor = new WebsocketRpcProcessor[1];
        WebsocketSession answersAtOnce = new WebsocketSession() {
            @Override
            public String getId() {
                return "fast";
            }

            @Override
            public void send(String text) {
                // Replies synchronously inside send, before the caller starts waiting, so the
                // pending id must already be known to the processor.
                String id = JSONObject.parseObject(text).getString("id");
                processor[0].putMessage(new JSONObject().fluentPut("id", id).fluentPut("result", "fast").toJSONString());
            }
        };
        processor[0] = new WebsocketRpcProcessor(answersAtOnce, 5000);
        BasicsZalleLorRpcClient client = new BasicsZalleLorRpcClient();
        client.setProcessor(processor[0]);
        long start = System.currentTimeMillis();
        assertEquals("fast", client.buildApi(TestApi.class).hello("x"));
        // Well under the 5000 ms timeout, so the early reply was used rather than the wait running
        // out.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
