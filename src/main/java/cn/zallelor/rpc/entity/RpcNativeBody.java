/*
 * Mutable holder for a resolved call, with Lombok-generated accessors whose setters return this
 * for chaining.
 */
package cn.zallelor.rpc.entity;

import lombok.Data;
import lombok.experimental.Accessors;

import java.lang.reflect.Method;

@Data
@Accessors(chain = true)
public class RpcNativeBody {
    private String apiName;
    private Object api;
    private Method method;
    private Object[] param;
    private Class<?> returnType;
}
