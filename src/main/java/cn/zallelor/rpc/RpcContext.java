/*
 * Declares two-way conversion between the serialized RPC body and the native method-call body.
 */
package cn.zallelor.rpc;

import cn.zallelor.rpc.entity.RpcBody;
import cn.zallelor.rpc.entity.RpcNativeBody;

public interface RpcContext {

    public RpcNativeBody parsecRpcBody(RpcBody body);

    public RpcBody toJsonRpcBody(RpcNativeBody body);
}
