/*
 * One RPC message: id, api, method and param name a call, while result or error carry its answer.
 */
package cn.zallelor.rpc.entity;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RpcBody {
    private String id;
    private String api;
    private String method;
    private Object[] param;
    private Object result;
    private RpcError error;
    private boolean handle;
}
