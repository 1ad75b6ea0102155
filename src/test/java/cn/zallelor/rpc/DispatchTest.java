/*
 * Checks dispatch with no network in between. A client built with no processor fails at its first
 * call, and an HttpZalleLorRpcServer is fed raw JSON bodies directly and answers with an R. Input
 * checks (bad JSON, or a missing id, api or method) fail the whole R with code 500 and a msg.
 * Lookup failures (unknown api, unknown method, or a method outside the registered interface)
 * still return code 0, with the failure inside the RpcBody's error.
 */
package cn.zallelor.rpc;

import cn.zallelor.rpc.client.BasicsZalleLorRpcClient;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.example.Example;
import cn.zallelor.rpc.server.HttpZalleLorRpcServer;
import cn.zallelor.siriuspro.error.MsgException;
import cn.zallelor.siriuspro.web.R.R;
import cn.zallelor.siriuspro.web.pojo.BotHttpRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class DispatchTest {

    @Test
    public void clientWithoutProcessorThrows() {
        // buildApi succeeds without a processor; the failure shows up only when a method is
        // invoked.
        Example.DemoApi api = new BasicsZalleLorRpcClient().buildApi(Example.DemoApi.class);
        assertEquals("找不到RPC处理器!", assertThrows(MsgException.class, () -> api.hello("x")).getMessage());
    }

    @Test
    public void httpServerAnswersBodies() {
        HttpZalleLorRpcServer server = new HttpZalleLorRpcServer();
        server.register(Example.DemoApi.class, new Example.DemoService());
        server.register(TestApi.class, new TestApi.Service());

        // The api key is the interface's binary name without its package, so a nested interface
        // keeps its $.
        R r = call(server, "{\"id\":\"1\",\"api\":\"Example$DemoApi\",\"method\":\"hello\",\"param\":[\"张三\"]}");
        assertEquals(0, r.getCode());
        RpcBody body = (RpcBody) r.getData();
        assertEquals("1", body.getId());
        assertEquals("hi 张三", body.getResult());
        assertNull(body.getError());

        assertEquals("序列化请求失败!", call(server, "{not json").getMsg());
        // Two asserts on the same body: one checks the code, the next checks the msg.
        assertEquals(500, call(server, "{\"api\":\"Example$DemoApi\",\"method\":\"hello\"}").getCode());
        assertEquals("ID为空", call(server, "{\"api\":\"Example$DemoApi\",\"method\":\"hello\"}").getMsg());
        assertEquals("API为空", call(server, "{\"id\":\"1\",\"method\":\"hello\"}").getMsg());
        assertEquals("Method为空", call(server, "{\"id\":\"1\",\"api\":\"Example$DemoApi\"}").getMsg());

        // An unknown api is not an R failure: code stays 0 and the reason travels in the body's
        // error.
        r = call(server, "{\"id\":\"2\",\"api\":\"NoApi\",\"method\":\"hello\"}");
        assertEquals(0, r.getCode());
        assertEquals("找不到Api为[NoApi]的RPC对象!", ((RpcBody) r.getData()).getError().getMessage());
        r = call(server, "{\"id\":\"3\",\"api\":\"Example$DemoApi\",\"method\":\"bye\"}");
        assertEquals("找不到RPC方法!", ((RpcBody) r.getData()).getError().getMessage());
        // internal is public on TestApi.Service but not declared on TestApi, so dispatch must not
        // reach it.
        r = call(server, "{\"id\":\"4\",\"api\":\"TestApi\",\"method\":\"internal\"}");
        assertEquals("找不到RPC方法!", ((RpcBody) r.getData()).getError().getMessage());
    }

    /**
     * Builds the BotHttpRequest the host would pass and returns the server's R as is, with no HTTP
     * serialization.
     */
    private static R call(HttpZalleLorRpcServer server, String json) {
        BotHttpRequest request = new BotHttpRequest();
        request.setBody(json);
        return server.parsecBotHttpRequest(request);
    }
}
