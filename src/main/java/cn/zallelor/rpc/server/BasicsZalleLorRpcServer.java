/*
 * Keeps registered RPC targets keyed by the simple name of the interface they were registered
 * under, and answers a call by finding the target, choosing a method from that interface and
 * invoking it by reflection. register fills two concurrent maps under the same key, and method
 * lookup needs both. getResult runs parsecRpcBody and then Method.invoke.
 */
package cn.zallelor.rpc.server;

import cn.zallelor.rpc.PrintLog;
import cn.zallelor.rpc.RpcContext;
import cn.zallelor.rpc.ZalleLorRpcServer;
import cn.zallelor.rpc.SiriusLogger;
import cn.zallelor.rpc.context.AbstractRpcContext;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcNativeBody;
import cn.zallelor.siriuspro.error.MsgException;
import lombok.SneakyThrows;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BasicsZalleLorRpcServer extends AbstractRpcContext implements ZalleLorRpcServer, RpcContext {
    protected Map<String, Object> rpcMap = new ConcurrentHashMap<>();
    protected Map<String, Class<?>> rpcClassMap = new ConcurrentHashMap<>();
    protected SiriusLogger log = new PrintLog();

    public BasicsZalleLorRpcServer(SiriusLogger log) {
        this.log = log;
    }

    public BasicsZalleLorRpcServer() {}

    @Override
    public <T> void register(Class<T> clazz, T source) {
        // Both maps keep only the part after the last dot, so two interfaces with the same simple
        // name in different packages overwrite each other.
        rpcMap.put(getName(clazz.getName()), source);
        rpcClassMap.put(getName(clazz.getName()), clazz);
    }

    @SneakyThrows
    @Override
    public Object getResult(RpcBody body) {
        RpcNativeBody rpcNativeBody = parsecRpcBody(body);
        // @SneakyThrows lets reflection exceptions such as InvocationTargetException escape
        // unchecked; the callers then walk their cause chains.
        return rpcNativeBody.getMethod().invoke(rpcNativeBody.getApi(), rpcNativeBody.getParam());
    }

    private String getName(String name) {
        try {
            // For a name with no dot, lastIndexOf returns -1, so the whole name is kept; a.b.Foo
            // gives Foo.
            return name.substring(name.lastIndexOf(".") + 1);
        } catch (Throwable e) {
            return name;
        }
    }

    @Override
    protected Object findApiObject(String apiName) {
        // The incoming name is shortened the same way, so both Foo and a.b.Foo reach the target
        // registered as Foo.
        Object o = this.rpcMap.get(getName(apiName));
        if (o==null) throw new MsgException(500, String.format("找不到Api为[%s]的RPC对象!", apiName));
        return o;
    }

    @Override
    protected Method findApiMethod(Object apiObj, String method) {
        // Only the methods of the interfaces that apiObj is registered under can be called.
        Method[] methods = rpcClassMap.entrySet().stream()
                .filter(e -> rpcMap.get(e.getKey()) == apiObj)
                .flatMap(e -> Arrays.stream(e.getValue().getMethods()))
                .toArray(Method[]::new);
        // Overloads are not told apart: the first public non-Object method with the given name
        // wins, in the order the map stream and getMethods yield them.
        Optional<Method> first = Arrays.stream(methods)
                .filter(s -> s.getDeclaringClass() != Object.class)
                .filter(s -> s.getName().equals(method))
                .findFirst();
        if(!first.isPresent()) throw new MsgException(500, "找不到RPC方法!");
        return first.get();
    }

}
