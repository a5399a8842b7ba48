package com.garbenor.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fills object fields from a JSONObject by matching field names with JSON keys.
 * A {@link JsonAnnotation} on a field can rename the key and declares the element class of
 * lists and the class of nested objects. Values are converted to the field type (numbers given as
 * strings, "1"/"0" booleans, ...). Keys that are absent or null leave the field unchanged.
 */
public class JsonParseUtils {
	
	/** Returned by convert() when the value does not fit the type. */
	private static final Object NO_VALUE = new Object();
	
	/**
	 * Fills the fields declared by the object's own class (not its superclasses).
	 */
	public static void parse(JSONObject jo, Object obj){
		if(obj == null){
			return;
		}
		parse(jo, obj, obj.getClass());
	}
	
	/**
	 * Fills only the fields declared by clazz, which must be the object's class or a superclass.
	 */
	public static void parse(JSONObject jo, Object obj, Class<?> clazz){
		if(jo == null || obj == null || clazz == null){
			return;
		}
		for(Field field : clazz.getDeclaredFields()){
			try {
				parseField(jo, obj, field);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the fields of the object's whole class hierarchy, superclass fields first.
	 * @return obj
	 */
	public static <T> T parseAll(JSONObject jo, T obj){
		if(obj == null){
			return null;
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for(Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()){
			classes.add(0, c);
		}
		for(Class<?> c : classes){
			parse(jo, obj, c);
		}
		return obj;
	}
	
	/**
	 * Creates an instance of clazz from the JSON object: through a (JSONObject) constructor when
	 * the class has one, otherwise through a (String id) constructor given the "id" value, or the
	 * no-argument constructor, followed by {@link #parseAll}.
	 * @return the object, or null when it could not be built
	 */
	@SuppressWarnings("unchecked")
	public static <T> T buildObject(Class<T> clazz, JSONObject jo){
		if(clazz == null || jo == null){
			return null;
		}
		try {
			if(clazz == String.class){
				return (T) jo.toString();
			}
			if(clazz == JSONObject.class){
				return (T) jo;
			}
			Constructor<T> c = findConstructor(clazz, JSONObject.class);
			if(c != null){
				return c.newInstance(jo);
			}
			c = findConstructor(clazz, String.class);
			if(c != null){
				return parseAll(jo, c.newInstance(jo.optString("id")));
			}
			c = findConstructor(clazz);
			if(c != null){
				return parseAll(jo, c.newInstance());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the array under key; elements that cannot be built are skipped.
	 * @return a new list, empty when the key is absent
	 */
	public static <T> List<T> parseArrays(JSONObject jo, String key, Class<T> clazz){
		List<T> list = new ArrayList<T>();
		parseArrays(jo, list, key, clazz);
		return list;
	}
	
	/**
	 * Adds the elements of the array under key to list.
	 */
	public static <T> void parseArrays(JSONObject jo, Collection<T> list, String key, Class<? extends T> clazz){
		if(jo == null || list == null){
			return;
		}
		JSONArray ja = jo.optJSONArray(key);
		if(ja != null){
			addArrayItems(ja, list, clazz);
		}
	}
	
	/**
	 * Builds one element of clazz for each item of the array; items that cannot be built are
	 * skipped.
	 */
	public static <T> List<T> parseArrays(JSONArray ja, Class<T> clazz){
		List<T> list = new ArrayList<T>();
		if(ja != null){
			addArrayItems(ja, list, clazz);
		}
		return list;
	}
	
	public static List<String> parseStringArray(JSONArray ja){
		return parseArrays(ja, String.class);
	}
	
	public static List<String> parseStringArray(JSONObject jo, String key){
		return parseArrays(jo, key, String.class);
	}
	
	public static void parseStringArray(JSONObject jo, String key, Collection<String> list){
		parseArrays(jo, list, key, String.class);
	}
	
	private static <T> void addArrayItems(JSONArray ja, Collection<T> list, Class<? extends T> clazz){
		final int count = ja.length();
		for(int i = 0; i < count; ++i){
			Object value = convert(ja.opt(i), clazz);
			if(value != NO_VALUE && value != null){
				@SuppressWarnings("unchecked")
				T t = (T) value;
				list.add(t);
			}
		}
	}
	
	private static void parseField(JSONObject jo, Object obj, Field field) throws Exception{
		final int modifiers = field.getModifiers();
		if(Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()){
			return;
		}
		JsonAnnotation annotation = field.getAnnotation(JsonAnnotation.class);
		Object value = null;
		String key = null;
		if(annotation != null && annotation.jsonKey().length() > 0){
			for(String k : annotation.jsonKey().split(",")){
				k = k.trim();
				if(jo.has(k)){
					key = k;
					break;
				}
			}
		}else if(jo.has(field.getName())){
			key = field.getName();
		}else if(jo.has(field.getName().toLowerCase(java.util.Locale.US))){
			// the server writes some keys all lower case (Goods.isType comes as "istype")
			key = field.getName().toLowerCase(java.util.Locale.US);
		}
		if(key == null){
			return;
		}
		value = jo.opt(key);
		if(value == null || value == JSONObject.NULL){
			return;
		}
		
		final Class<?> type = field.getType();
		Object fieldValue;
		if(Collection.class.isAssignableFrom(type)){
			// only annotated lists are filled: the element class comes from the annotation
			value = toJson(value);
			if(annotation == null || annotation.listItem() == Object.class || !(value instanceof JSONArray)){
				return;
			}
			if(!type.isAssignableFrom(ArrayList.class)){
				return;
			}
			List<Object> list = new ArrayList<Object>();
			addArrayItems((JSONArray) value, list, annotation.listItem());
			fieldValue = list;
		}else if(isSimpleType(type)){
			fieldValue = convert(value, type);
		}else if(annotation != null && annotation.listItem() != Object.class){
			Class<?> itemClass = annotation.listItem();
			if(!type.isAssignableFrom(itemClass)){
				itemClass = type;
			}
			fieldValue = convert(value, itemClass);
		}else{
			return;
		}
		if(fieldValue == NO_VALUE){
			return;
		}
		field.setAccessible(true);
		field.set(obj, fieldValue);
	}
	
	private static boolean isSimpleType(Class<?> type){
		return type.isPrimitive() || type == String.class || type == CharSequence.class
				|| Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == JSONObject.class || type == JSONArray.class;
	}
	
	/**
	 * Converts a JSON value to type, or returns NO_VALUE.
	 */
	private static Object convert(Object value, Class<?> type){
		if(value == null || value == JSONObject.NULL){
			return NO_VALUE;
		}
		if(type == String.class || type == CharSequence.class || type == Object.class){
			return value.toString();
		}
		if(type == JSONObject.class || type == JSONArray.class){
			return type.isInstance(value) ? value : NO_VALUE;
		}
		if(type == boolean.class || type == Boolean.class){
			if(value instanceof Boolean){
				return value;
			}
			if(value instanceof Number){
				return ((Number) value).doubleValue() != 0;
			}
			String s = value.toString().trim();
			if("true".equalsIgnoreCase(s)){
				return true;
			}
			if("false".equalsIgnoreCase(s) || s.length() == 0){
				return false;
			}
			Double d = toDouble(s);
			return d == null ? NO_VALUE : (Object) (d.doubleValue() != 0);
		}
		if((type.isPrimitive() && type != char.class) || Number.class.isAssignableFrom(type)){
			Number n;
			if(value instanceof Number){
				n = (Number) value;
			}else if(value instanceof Boolean){
				n = ((Boolean) value) ? 1 : 0;
			}else{
				String s = value.toString().trim();
				if(s.length() == 0){
					return NO_VALUE;
				}
				if(type == long.class || type == Long.class || type == int.class || type == Integer.class){
					try {
						n = Long.parseLong(s);
					} catch (NumberFormatException e) {
						n = toDouble(s);
					}
				}else{
					n = toDouble(s);
				}
				if(n == null){
					return NO_VALUE;
				}
			}
			if(type == int.class || type == Integer.class){
				return n.intValue();
			}else if(type == long.class || type == Long.class){
				return n.longValue();
			}else if(type == double.class || type == Double.class){
				return n.doubleValue();
			}else if(type == float.class || type == Float.class){
				return n.floatValue();
			}else if(type == short.class || type == Short.class){
				return n.shortValue();
			}else if(type == byte.class || type == Byte.class){
				return n.byteValue();
			}
			return NO_VALUE;
		}
		if(type == char.class || type == Character.class){
			String s = value.toString();
			return s.length() > 0 ? (Object) s.charAt(0) : NO_VALUE;
		}
		value = toJson(value);
		if(value instanceof JSONObject){
			Object o = buildObject(type, (JSONObject) value);
			return o == null ? NO_VALUE : o;
		}
		return NO_VALUE;
	}
	
	/**
	 * A string holding a JSON array or object (some replies nest JSON as text) is parsed; other
	 * values are returned as they are.
	 */
	private static Object toJson(Object value){
		if(value instanceof String){
			String s = ((String) value).trim();
			try {
				if(s.startsWith("[")){
					return new JSONArray(s);
				}else if(s.startsWith("{")){
					return new JSONObject(s);
				}
			} catch (JSONException e) {
			}
		}
		return value;
	}
	
	private static Double toDouble(String s){
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	private static <T> Constructor<T> findConstructor(Class<T> clazz, Class<?>... params){
		try {
			Constructor<T> c = clazz.getDeclaredConstructor(params);
			c.setAccessible(true);
			return c;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
