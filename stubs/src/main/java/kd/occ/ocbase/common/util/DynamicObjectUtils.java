/*
 * Replacement of the base library's DynamicObjectUtils, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe readers of dynamic objects. A reference property {@code x} is read through
 * {@code x_id}, so its id is found whether it holds the referenced object or only its id.
 */
public class DynamicObjectUtils {

	/** The objects of an array as a new list; empty for null. */
	public static List<DynamicObject> convertDynamicObjList(DynamicObject[] dynObjs) {
		return dynObjs == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(dynObjs));
	}

	/** The object's pk as a long; 0 for a null object or no pk. */
	public static long getPkValue(DynamicObject dynObj) {
		return dynObj == null ? 0L : dynObj.getLong("id");
	}

	/** The id of the object's reference property as a long; 0 for a null object or no reference. */
	public static long getPkValue(DynamicObject dynObj, String property) {
		return dynObj == null ? 0L : dynObj.getLong(property + "_id");
	}

	/** As {@link #getPkValue(DynamicObject, String)}. */
	public static long getDynamicObjectLPkValue(DynamicObject dynObj, String property) {
		return getPkValue(dynObj, property);
	}

	/** The id of the object's reference property (or the plain value) as text; "" when absent. */
	public static String getStrPkValue(DynamicObject dynObj, String property) {
		return dynObj == null ? "" : dynObj.getString(property + "_id");
	}

	/** The property's text; "" for a null object or no value. */
	public static String getString(DynamicObject dynObj, String property) {
		return dynObj == null ? "" : dynObj.getString(property);
	}

	/** The property's flag; false for a null object or no value. */
	public static boolean getBoolean(DynamicObject dynObj, String property) {
		return dynObj != null && dynObj.getBoolean(property);
	}
}
