/*
 * Answers one RPC request delivered over HTTP. The JSON body is parsed into an RpcBody, and the
 * request is rejected with code 500 if it cannot be parsed or lacks an id, api or method.
 * Otherwise the call is run and its outcome is wrapped in an R with code 0.
 */
package cn.zallelor.rpc.server;

import cn.zallelor.rpc.ZalleLorRpcServer;
import cn.zallelor.rpc.SiriusLogger;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcError;
import cn.zallelor.siriuspro.error.MsgException;
import cn.zallelor.siriuspro.web.R.R;
import cn.zallelor.siriuspro.web.pojo.BotHttpRequest;

import com.alibaba.fastjson2.JSONObject;

import java.util.UUID;

public class HttpZalleLorRpcServer extends BasicsZalleLorRpcServer implements ZalleLorRpcServer {

    public HttpZalleLorRpcServer() {}

    public HttpZalleLorRpcServer(SiriusLogger log) {
        super(log);
    }

    public R parsecBotHttpRequest(BotHttpRequest request) {
        RpcBody rpcBody;
        // If parsing yields null, getId throws and the request is reported as a serialization
        // failure, like any other parse error.
        try {
            rpcBody = JSONObject.parseObject(request.getBody(), RpcBody.class);
            if (rpcBody.getId() == null) {
                return new R().setCode(500).setMsg("ID为空");
            }
            if (rpcBody.getApi() == null) {
                return new R().setCode(500).setMsg("API为空");
            }
            if (rpcBody.getMethod() == null) {
                return new R().setCode(500).setMsg("Method为空");
            }
        } catch (Throwable ignored) {
            return new R().setCode(500).setMsg("序列化请求失败!");
        }
        // The response echoes the request id; a failed call still returns code 0, with the error
        // carried in the body in place of a result.
        RpcBody resultBody = new RpcBody().setId(rpcBody.getId());
        try {
            Object result = getResult(rpcBody);
            resultBody.setResult(result);
        } catch (Throwable e) {
            Throwable ex = e;
            while (!(ex instanceof MsgException) && ex.getCause() != null) ex = ex.getCause();
            RpcError rpcError = new RpcError().setErrorId(UUID.randomUUID().toString());
            rpcError.setMessage(ex.getMessage());
            log.error(String.format("程序调用错误，错误标记码：%s%n", rpcError.getErrorId()), e);
            resultBody.setError(rpcError);
        }
        return new R().setCode(0).setData(resultBody);

    }
}
