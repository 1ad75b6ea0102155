package cn.zallelor.rpc;

import cn.zallelor.rpc.entity.RpcNativeBody;

/**
 * Transport strategy that sends one native call through a context and returns the converted
 * result.
 */
public interface RpcProcessor {

    /**
     * 通过context将obj调用包交给实现类处理，收集返回结果，并转换为正确的返回类型
     * @param context RPC上下文管理器
     * @param body 本地方法调用封装包
     * @return 返回结果
     */
    Object getResult(RpcContext context, RpcNativeBody body);
}
