/*
 * Stand-in of the host platform's serialization utilities: JSON through fastjson.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}
}
