/*
 * Sends RPC calls over a websocket session and blocks the calling thread until the matching reply
 * arrives or the timeout passes. Pending requests are kept in rpcBodyMap by body id. putMessage
 * takes a reply's JSON text, copies its result and error into the pending body, marks it handled
 * and notifies the thread waiting on that body. Both sides synchronize on that same RpcBody
 * object. The caller removes its entry once it finishes, so replies that come later are ignored.
 */
package cn.zallelor.rpc.client.processor;

import cn.zallelor.rpc.PrintLog;
import cn.zallelor.rpc.RpcContext;
import cn.zallelor.rpc.RpcProcessor;
import cn.zallelor.rpc.SiriusLogger;
import cn.zallelor.rpc.SiriusLoggerTransmit;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcError;
import cn.zallelor.rpc.entity.RpcNativeBody;
import cn.zallelor.rpc.utils.SerializeUtils;
import cn.zallelor.siriuspro.error.MsgException;
import cn.zallelor.siriuspro.web.websocket.surface.WebsocketSession;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

public class WebsocketRpcProcessor implements RpcProcessor, SiriusLoggerTransmit {

    /**
     * Keyed by the id the context gives each RpcBody; a reply whose id is not present is dropped.
     */
    private final Map<String, RpcBody> rpcBodyMap = new ConcurrentHashMap<>();
    private final WebsocketSession session;
    private final long timeOut;

    public WebsocketRpcProcessor(WebsocketSession session, long timeOut) {
        this.session = session;
        this.timeOut = timeOut;
        log.info("已连接ws服务器 -> session_id = "+session.getId());
    }

    @SneakyThrows
    @Override
    public Object getResult(RpcContext context, RpcNativeBody body) {
        RpcBody rpcBody = context.toJsonRpcBody(body);
        // The body is registered before sending, so a fast reply reaching putMessage already finds
        // the entry.
        rpcBodyMap.put(rpcBody.getId(), rpcBody);
        log.info("[WS]RPC请求 -> "+session.getId()+" body -> "+rpcBody);
        session.send(
                JSONObject.toJSONString(rpcBody)
        );
        // 等待putMessage写入结果并唤醒
        synchronized (this.rpcBodyMap.get(rpcBody.getId())) {
            try {
                // Waits until putMessage has set the handle flag or timeOut milliseconds have
                // passed (a timeOut of 0 waits with no limit, as Object.wait does); a reply that
                // came before the wait has set it already.
                long end = System.currentTimeMillis() + timeOut;
                for (long left = timeOut; !rpcBody.isHandle() && (left > 0 || timeOut == 0); left = end - System.currentTimeMillis()) {
                    rpcBody.wait(timeOut == 0 ? 0 : left);
                }
                // The loop ended because time ran out, not because a reply was received.
                if (!rpcBody.isHandle()) throw new MsgException(500, "RPC处理超时!");
                RpcError error = rpcBody.getError();
                if (error!=null) throw new MsgException(
                        500, String.format("RPC服务器抛出异常，异常标记码:%s，异常信息:%s", error.getErrorId(), error.getMessage()));
                return SerializeUtils.parsecJsonObject(rpcBody.getResult(), body.getReturnType());
            } finally {
                // The entry is removed on success, timeout and error alike, so putMessage ignores
                // any later reply with this id.
                this.rpcBodyMap.remove(rpcBody.getId());
            }
        }
    }

    public void putMessage(String message) {
        try {
            // Unparsable messages are swallowed by the catch, and unknown ids by the null check.
            RpcBody rpcBody = JSONObject.parseObject(message, RpcBody.class);
            RpcBody sourceBody = this.rpcBodyMap.get(rpcBody.getId());
            if (sourceBody==null) return;
            sourceBody.setResult(rpcBody.getResult());
            sourceBody.setError(rpcBody.getError());
            // The flag is set before notify, so a caller that has not started waiting yet sees it
            // and skips the wait.
            sourceBody.setHandle(true);
            // This locks the same body object the caller waits on, which notify requires.
            synchronized (this.rpcBodyMap.get(rpcBody.getId())) {
                sourceBody.notify();
            }
        } catch (Throwable ignore) {}
    }

    private SiriusLogger log = new PrintLog();
    @Override
    public SiriusLogger getLog() {
        return this.log;
    }

    @Override
    public void setLog(SiriusLogger logger) {
        this.log = logger;
    }
}
