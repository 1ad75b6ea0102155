/*
 * Builds JDK dynamic proxies for API interfaces and turns each call on a proxy into an
 * RpcNativeBody. The body holds the short interface name, the proxy, the method, the arguments and
 * the return type. It is handed, with this object as the RpcContext, to the configured
 * RpcProcessor, and the processor's result becomes the call's return value. The name and method
 * lookups required by AbstractRpcContext always throw here.
 */
package cn.zallelor.rpc.client;

import cn.zallelor.rpc.PrintLog;
import cn.zallelor.rpc.RpcContext;
import cn.zallelor.rpc.RpcProcessor;
import cn.zallelor.rpc.ZalleLorRpcClient;
import cn.zallelor.rpc.SiriusLogger;
import cn.zallelor.rpc.SiriusLoggerTransmit;
import cn.zallelor.rpc.context.AbstractRpcContext;
import cn.zallelor.rpc.entity.RpcNativeBody;
import cn.zallelor.siriuspro.error.MsgException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BasicsZalleLorRpcClient extends AbstractRpcContext implements ZalleLorRpcClient, RpcContext, SiriusLoggerTransmit {

    protected SiriusLogger log = new PrintLog();
    RpcProcessor processor;

    public BasicsZalleLorRpcClient() {
    }

    public BasicsZalleLorRpcClient(SiriusLogger log) {
        this.log = log;
    }

    /**
     * Strips the package, so "a.b.UserApi" gives "UserApi"; with no dot, lastIndexOf is -1 and the
     * whole name is kept.
     */
    private String getName(String name) {
        try {
            return name.substring(name.lastIndexOf(".")+1);
        } catch (Throwable e) {
            return name;
        }
    }

    @Override
    public <T> T buildApi(Class<T> clazz) {
        // Every proxy method, including toString, equals and hashCode, is routed through this
        // handler.
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, (proxy, method, args) -> {
            // The processor is read at call time, so it may be set after the proxy is built.
            if (processor==null) throw new MsgException(500, "找不到RPC处理器!");
            RpcNativeBody body = new RpcNativeBody();
            body.setApiName(getName(clazz.getName()));
            body.setApi(proxy);
            body.setMethod(method);
            body.setParam(args);
            body.setReturnType(method.getReturnType());
            return processor.getResult(this, body);
        });
    }

    @Override
    public void setProcessor(RpcProcessor processor) {
        this.processor = processor;
    }


    @Override
    protected Object findApiObject(String apiName) {
        throw new RuntimeException("RPC客户端不支持的操作!");
    }

    @Override
    protected Method findApiMethod(Object apiObj, String method) {
        throw new RuntimeException("RPC客户端不支持的操作!");
    }

    @Override
    public SiriusLogger getLog() {
        return this.log;
    }

    @Override
    public void setLog(SiriusLogger logger) {
        this.log = logger;
    }
}
