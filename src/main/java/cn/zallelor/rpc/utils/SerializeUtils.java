/*
 * Converts a value, such as one parsed by fastjson2, into the requested class, picking the
 * conversion by the value's runtime type.
 */
package cn.zallelor.rpc.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.util.TypeUtils;

public class SerializeUtils {
    public static Object parsecJsonObject(Object obj, Class<?> returnType) {
        if (obj instanceof JSONObject) {
            return ((JSONObject) obj).to(returnType);
        }
        if (obj instanceof JSONArray) {
            return  ((JSONArray) obj).to(returnType);
        }
        // Values that are neither a JSON object nor a JSON array, such as numbers or strings, go
        // through fastjson2's generic cast.
        return TypeUtils.cast(obj, returnType);
    }
}
