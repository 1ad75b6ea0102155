/*
 * Fills an RpcBody's error field; the tests read only message.
 */
package cn.zallelor.rpc.entity;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RpcError {
    private String errorId;
    private String message;
}
