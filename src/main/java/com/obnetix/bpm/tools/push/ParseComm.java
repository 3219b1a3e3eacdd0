/*
 * Fills a new instance of a class from a JSONObject by reflection, matching each field name to a
 * JSON key. Fields typed java.util.ArrayList are filled from a JSON array, one element object per
 * entry. Fields whose type lies under a fixed package prefix are parsed recursively as nested
 * objects. The rest go to setFieldValue, which handles only String and int values. The static
 * getters fall back to an empty string, 0 or null instead of throwing.
 */
package com.obnetix.bpm.tools.push;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseComm {

	/**
	 * Needs a no-argument constructor. Public fields, inherited ones included, are filled first
	 * and declared fields after, so a public declared field is written twice. A null json or cls
	 * gives null.
	 */
	@SuppressWarnings("unchecked")
	public static Object parse(JSONObject json, Class<?> cls) throws IllegalAccessException, InstantiationException,
			JSONException, ClassNotFoundException {
		Object obj = null;
		if (json != null && cls != null) {
			obj = cls.newInstance();

			Field[] fields = cls.getDeclaredFields();
			Field[] pf = cls.getFields();
			parse(pf, json, obj);
			parse(fields, json, obj);
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	public static void parse(Field[] fields, JSONObject json, Object obj) throws JSONException, IllegalAccessException,
			InstantiationException, ClassNotFoundException {
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {

				String typeName = fields[i].getType().getName();

				if (isArray(typeName)) {
					JSONArray array = getArray(json, fields[i].getName());
					if (array != null) {
						Class<?> cls = getCls(fields[i]);
						ArrayList list = new ArrayList();
						for (int j = 0; j < array.length(); j++) {
							// List elements are filled from the element class's declared fields
							// only.
							Object child = cls.newInstance();
							Field[] chi = cls.getDeclaredFields();
							JSONObject object = array.getJSONObject(j);
							parse(chi, object, child);
							list.add(child);
						}
						fields[i].setAccessible(true);
						fields[i].set(obj, list);
					}
				} else if (isLocalType(typeName)) {
					fields[i].setAccessible(true);
					fields[i].set(
							obj,
							parse(getJSONObject(json, fields[i].getName()),
									fields[i].getType()));
				} else {
					setFieldValue(obj, fields[i], json);
				}
			}
		}
	}

	public static void setFieldValue(Object obj, Field mField, JSONObject json)
			throws IllegalArgumentException, IllegalAccessException,
			JSONException {

		if (mField != null && obj != null && json != null) {
			Class<?> type = mField.getType();
			mField.setAccessible(true);
			String key = mField.getName();
			// A missing String key yields an empty string and a missing int key yields 0. Fields
			// of any other type keep their default.
			if (type == String.class) {
				mField.set(obj, getString(json, key));
			} else if (type == int.class || type == Integer.class) {
				mField.set(obj, getInt(json, key));
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static Class<?> getCls(Field mField) {
		try {
			ParameterizedType myListType = (ParameterizedType) mField
					.getGenericType();
			if (myListType != null) {
				Type c = myListType.getActualTypeArguments()[0];
				String s = String.valueOf(c);
				if (s != null) {
					// The type argument prints as, for example, "class com.example.Item", so the
					// part after the space is the class name. Any failure returns null.
					return Class.forName(s.split(" ")[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static boolean isLocalType(String str) {
		if (str != null && str.startsWith("com.sinapay")) {
			return true;
		}
		return false;
	}

	public static boolean isArray(String str) {
		return "java.util.ArrayList".equals(str);
	}

	public static String getString(JSONObject json, String key) {
		if (json != null && json.has(key)) {
			try {
				String value = json.getString(key);
				if ("null".equals(value)) {
					value = "";
				}
				return value;
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}

	public static int getInt(JSONObject object, String name) {
		if (object != null && object.has(name)) {
			try {
				return object.getInt(name);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public static JSONArray getArray(JSONObject json, String key) {
		if (json != null && json.has(key)) {
			try {
				return json.getJSONArray(key);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		if (json != null && json.has(key)) {
			try {
				return json.getJSONObject(key);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

}
