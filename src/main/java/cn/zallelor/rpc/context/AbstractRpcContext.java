/*
 * Converts between the wire form of a call, which names the API and method as strings and carries
 * loosely typed parameters, and a resolved form that holds the target object and its reflected
 * Method. Looking up the object and the method is left to subclasses. parsecRpcBody finds the
 * object first, then the method on that object, then converts each parameter to the method's
 * declared type.
 */
package cn.zallelor.rpc.context;

import cn.zallelor.rpc.RpcContext;
import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcNativeBody;
import cn.zallelor.rpc.utils.SerializeUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public abstract class AbstractRpcContext implements RpcContext {
    abstract protected Object findApiObject(String apiName);
    abstract protected Method findApiMethod(Object api, String method);

    @Override
    public RpcNativeBody parsecRpcBody(RpcBody body) {
        Object api = findApiObject(body.getApi());
        Method method = findApiMethod(api, body.getMethod());
        RpcNativeBody rpcNativeBody = new RpcNativeBody().setApi(api).setMethod(method);
        Object[] param = body.getParam();
        Class<?>[] parameterTypes = method.getParameterTypes();
        // Parameters are matched to declared types by position and converted in place in the same
        // array; a null parameter array is passed on unchanged.
        for (int i = 0; param != null && i < param.length; i++) {
            param[i] = SerializeUtils.parsecJsonObject(param[i], parameterTypes[i]);
        }
        rpcNativeBody.setParam(param);
        return rpcNativeBody;
    }

    @Override
    public RpcBody toJsonRpcBody(RpcNativeBody body) {
        // Each outgoing body gets a fresh random UUID as its id.
        return new RpcBody()
                .setApi(body.getApiName())
                .setMethod(body.getMethod().getName())
                .setParam(body.getParam())
                .setId(UUID.randomUUID().toString());
    }
}
