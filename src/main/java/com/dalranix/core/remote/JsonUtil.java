/*
 * Builds an object of a given class from a JSONObject by matching JSON keys to field names. It
 * walks the class and each superclass and converts every value to its field's type. value does the
 * conversion and calls back into fromJsonObject for nested objects, so a nested JSON object
 * becomes a new instance of the field's class.
 */
package com.dalranix.core.remote;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON与对象的转换：JSON的键即Java字段名
 */
public class JsonUtil {

	/**
	 * 新建一个clazz对象，按字段名（含父类字段）填入jo中的值，嵌套的JSON对象按字段类型递归转换
	 * @return 只含该对象的列表
	 */
	public static <T> List<T> fromJsonObject(Class<T> clazz, JSONObject jo) throws JSONException {
		List<T> list = new ArrayList<T>();
		try {
			// Needs an accessible no-argument constructor; otherwise the reflection error is
			// rethrown as a JSONException.
			T obj = clazz.newInstance();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					// Static and final fields are skipped. A missing key or a JSON null leaves the
					// field at its default value.
					if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || jo.isNull(f.getName()))
						continue;
					Object v = value(f.getType(), jo.get(f.getName()));
					// A null from value means the JSON type did not fit the field, and the field
					// is likewise left untouched.
					if (v != null) {
						f.setAccessible(true);
						f.set(obj, v);
					}
				}
			}
			list.add(obj);
		} catch (InstantiationException e) {
			throw new JSONException(e.toString());
		} catch (IllegalAccessException e) {
			throw new JSONException(e.toString());
		}
		return list;
	}

	private static Object value(Class<?> t, Object v) throws JSONException {
		if (t == String.class)
			return v.toString();
		if (v instanceof JSONObject)
			return fromJsonObject(t, (JSONObject) v).get(0);
		if (t == Boolean.class || t == boolean.class)
			return v instanceof Boolean ? v : Boolean.valueOf("1".equals(v.toString()) || "true".equals(v.toString()));
		if (!(v instanceof Number) && !(v instanceof String))
			return t.isInstance(v) ? v : null;
		String s = v.toString();
		if (t == Integer.class || t == int.class)
			return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
		if (t == Long.class || t == long.class)
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
		if (t == Double.class || t == double.class)
			return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
		return t.isInstance(v) ? v : null;
	}
}
