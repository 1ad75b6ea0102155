/*
 * Runs real HTTP calls on loopback through Example.httpHost and adds two more routes under other
 * package names: one always fails with 500, one sends a fixed reply. Strings, longs, objects and
 * thrown errors must all survive the round trip. The processor must log each request through its
 * logger. One proxy must keep working after its client's processor is swapped.
 */
package cn.zallelor.rpc;

import cn.zallelor.rpc.client.BasicsZalleLorRpcClient;
import cn.zallelor.rpc.client.processor.HttpRpcProcessor;
import cn.zallelor.rpc.example.Example;
import cn.zallelor.rpc.server.HttpZalleLorRpcServer;
import cn.zallelor.siriuspro.error.MsgException;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HttpTransportTest {

    @Test
    public void callsGoThroughTheHostRoute() throws Exception {
        HttpZalleLorRpcServer server = new HttpZalleLorRpcServer();
        server.register(TestApi.class, new TestApi.Service());
        HttpServer http = Example.httpHost(server);
        // Same path pattern with package "broken"; -1 means no body, so only the 500 status
        // reaches the client.
        http.createContext("/api/plugin/broken/sirius-rpc", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // The reply has no api or method, and the client still takes data.result as the return
        // value.
        http.createContext("/api/plugin/untyped/sirius-rpc", exchange -> {
            byte[] reply = "{\"code\":0,\"data\":{\"id\":\"1\",\"result\":\"张三\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            HttpRpcProcessor processor = new HttpRpcProcessor(url, Example.PKG);
            List<String> lines = new ArrayList<>();
            // Overrides only info, so request lines are captured while warn and error still print.
            processor.setLog(new PrintLog() {
                @Override
                public void info(String text) {
                    lines.add(text);
                }
            });
            BasicsZalleLorRpcClient client = new BasicsZalleLorRpcClient();
            client.setProcessor(processor);
            TestApi api = client.buildApi(TestApi.class);

            assertEquals("hi 张三", api.hello("张三"));
            // twice returns a primitive long, so the proxy must convert the JSON number; an
            // Integer would fail when unboxed.
            assertEquals(42L, api.twice(21));
            // Point comes back as a new object, so this relies on Lombok's @Data equals; 1 + 2.5 =
            // 3.5 and label is unchanged.
            assertEquals(new TestApi.Point().setX(3.5).setLabel("点"), api.move(new TestApi.Point().setX(1).setLabel("点"), 2.5));
            // Only checks that the server's exception text reaches the client inside a
            // MsgException.
            assertTrue(assertThrows(MsgException.class, api::fail).getMessage().contains("bad thing"));
            assertTrue(lines.get(0).startsWith("[HTTP]RPC请求"));

            // The proxy built earlier uses the new processor, so the client reads its processor on
            // each call.
            client.setProcessor(new HttpRpcProcessor(url, "broken"));
            assertEquals("RPC请求错误，HTTP状态码不为200", assertThrows(MsgException.class, () -> api.hello("x")).getMessage());
            client.setProcessor(new HttpRpcProcessor(url, "untyped"));
            // The fixed route ignores the argument, so "张三" proves the result is read from the
            // reply's data.
            assertEquals("张三", api.hello("x"));
        } finally {
            // stop(0) frees the port even when an assertion failed.
            http.stop(0);
        }
    }
}
