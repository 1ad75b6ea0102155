package cn.zallelor.rpc;

/**
 * Client side: proxies built here route every interface call to the processor that is set.
 */
public interface ZalleLorRpcClient {

    /**
     * 创建接口的代理对象
     * @param clazz API接口
     * @return 代理对象
     * @param <T> 接口泛型
     */
    public <T> T buildApi(Class<T> clazz);

    /**
     * 设置RPC处理器
     * @param processor RPC处理器
     */
    public void setProcessor(RpcProcessor processor);
}
