/*
 * Gives typed get, put, remove, clear and getAll calls over named stores, passing each module
 * string and key unchanged to the same-named static method on the target helper class. Each call
 * resolves the class loader, class and method again and keeps no state between calls. Getters
 * return the caller's default when lookup or invocation fails, getAll returns null, and setters
 * just return. A null context fails inside the try block, so it too yields the default.
 */
package com.solmevo.sdk.debug;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Forwards every call by reflection to com.solmevo.sdk.preferences.PreferencesHelper, loaded through
 * the app's class loader. Any failure, including a missing class or method, is printed and
 * swallowed.
 */
public class PreferencesHelper {
	public static final String TAG = "PreferencesHelper";
	
	/**
	 * These names are not checked here; any string is passed through as the module argument.
	 */
	public static final String MODULE_BASE = "lebian_module_base";
	public static final String MODULE_HU = "lebian_module_hu";
	
	public static final String MODULE_CRASH = "lebian_module_crash";
	public static final String MODULE_PROMPT = "lebian_module_prompt";
	public static final String MODULE_GAMEINFO = "lebian_module_gameinfo";
	public static final String MODULE_DLOADINFO = "lebian_module_dloadinfo";
	public static final String MODULE_DLOADCOM_SINGLE_THREAD2 = "lebian_module_dloadcom_single_thread2";
	public static final String MODULE_BWBXDLOADER_MULTI_THREAD = "lebian_module_bwbxdloader_multi_thread";
	public static final String MODULE_DLOADCOM_MULTI_THREAD1 = "lebian_module_dloadcom_multi_thread1";
	public static final String MODULE_DLOADCOM_MULTI_THREAD2 = "lebian_module_dloadcom_multi_thread2";
	public static final String MODULE_BWBXINFO = "lebian_module_bwbxinfo";
	public static final String MODULE_DOMAIN = "lebian_module_domain";
	public static final String MODULE_EXTRACTINFO = "lebian_module_extractinfo";
	public static final String MODULE_DLOADCOM_SINGLE_THREAD1 = "lebian_module_dloadcom_single_thread1";
	public static final String MODULE_USERINFO = "lebian_module_userinfo";
	public static final String MODULE_UPDATEINFO = "lebian_module_updateinfo";
	public static final String MODULE_DLOADERROR = "lebian_module_dloaderror";
	public static final String MODULE_QUERYINFO = "lebian_module_queryinfo";
	public static final String MODULE_OVERLAYINFO = "lebian_module_overlayinfo";
	public static final String MODULE_MD5INFO = "lebian_module_md5info";
	
	public static void putBoolean(Context context, String module, String key, boolean value) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			
			// Passing false means the lookup does not run the target's static initialisers. The
			// target class is initialised when invoke first calls its method.
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			// getDeclaredMethod matches only methods declared on that exact class with these exact
			// parameter types, such as a primitive boolean last, and setAccessible allows
			// non-public targets.
			Method putBoolean = helperClass.getDeclaredMethod(
					"putBoolean", Context.class, String.class, String.class,boolean.class);
			putBoolean.setAccessible(true);
			putBoolean.invoke(null, context, module, key, value);
		} catch (Exception e) {
			// Exceptions thrown inside the target arrive wrapped in InvocationTargetException and
			// are caught here along with lookup failures.
			e.printStackTrace();
		}
	}
	
	public static void putInt(Context context, String module, String key, int value) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method putInt = helperClass.getDeclaredMethod(
					"putInt", Context.class, String.class, String.class,int.class);
			putInt.setAccessible(true);
			putInt.invoke(null, context, module, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void putLong(Context context, String module, String key, long value) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method putLong = helperClass.getDeclaredMethod(
					"putLong", Context.class, String.class, String.class,long.class);
			putLong.setAccessible(true);
			putLong.invoke(null, context, module, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void putString(Context context, String module, String key, String value) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method putString = helperClass.getDeclaredMethod(
					"putString", Context.class, String.class, String.class,String.class);
			putString.setAccessible(true);
			putString.invoke(null, context, module, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean getBoolean(Context context, String module, String key, boolean defValue) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method getBoolean = helperClass.getDeclaredMethod(
					"getBoolean", Context.class, String.class, String.class,boolean.class);
			getBoolean.setAccessible(true);
			// If the target returns null, unboxing throws NullPointerException, which is caught,
			// so the method returns defValue.
			return (Boolean) getBoolean.invoke(null, context, module, key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}
	
	public static int getInt(Context context, String module, String key, int defValue) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method getInt = helperClass.getDeclaredMethod(
					"getInt", Context.class, String.class, String.class,int.class);
			getInt.setAccessible(true);
			// A null or non-Integer result throws, and the exception is caught, so the method
			// returns defValue.
			return (Integer) getInt.invoke(null, context, module, key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}
	
	public static long getLong(Context context, String module, String key, long defValue) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method getLong = helperClass.getDeclaredMethod(
					"getLong", Context.class, String.class, String.class,long.class);
			getLong.setAccessible(true);
			// The Long result is unboxed, so a null result also falls back to defValue.
			return (Long) getLong.invoke(null, context, module, key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}
	
	public static String getString(Context context, String module, String key, String defValue) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method getString = helperClass.getDeclaredMethod(
					"getString", Context.class, String.class, String.class,String.class);
			getString.setAccessible(true);
			// Unlike the primitive getters, a null returned by the target is passed back as null
			// and is not replaced by defValue.
			return (String) getString.invoke(null, context, module, key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}
	
	@SuppressWarnings({ "unchecked" })
	public static Map<String, String> getAll(Context context, String module) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method getAll = helperClass.getDeclaredMethod(
					"getAll", Context.class, String.class);
			getAll.setAccessible(true);
			// The cast is unchecked. A map holding non-String values fails only when the caller
			// reads an entry, and on any lookup failure the caller gets null.
			return (Map<String, String>) getAll.invoke(null, context, module);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void remove(Context context, String module, String key) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method remove = helperClass.getDeclaredMethod(
					"remove", Context.class, String.class, String.class);
			remove.setAccessible(true);
			// A missing key or store is handled, if at all, by the target; this method never
			// reports whether anything was removed.
			remove.invoke(null, context, module, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clear(Context context, String module) {
		try {
			ClassLoader classLoader = getClassLoader(context);
			Class<?> helperClass = Class.forName("com.solmevo.sdk.preferences.PreferencesHelper", false, classLoader);
			Method clear = helperClass.getDeclaredMethod(
					"clear", Context.class, String.class);
			clear.setAccessible(true);
			// All keys of the module are cleared by the target in one call.
			clear.invoke(null, context, module);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The application context's class loader is preferred. The context's own class loader is used
	 * only when getApplicationContext returns null.
	 */
	public static ClassLoader getClassLoader(Context context) {
		if (context.getApplicationContext() != null) {
			return context.getApplicationContext().getClassLoader();
		}
		return context.getClassLoader();
	}
}
