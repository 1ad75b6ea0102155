/*
 * Registers an implementation under its interface type and resolves incoming RPC bodies into
 * results.
 */
package cn.zallelor.rpc;

import cn.zallelor.rpc.entity.RpcBody;

public interface ZalleLorRpcServer {

    public <T> void register(Class<T> clazz, T api);

    public Object getResult(RpcBody body);
}
