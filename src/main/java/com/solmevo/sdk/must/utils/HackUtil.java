package com.solmevo.sdk.must.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

public class HackUtil {
    private static final String TAG = "HackUtil";

    /**
     * Loads the jar with its own DexClassLoader and appends that loader's dex elements to those of
     * the given BaseDexClassLoader, so the jar's classes resolve through it. The one caller passes
     * false for both flags, and only that behaviour is written. Failures are printed.
     */
    public static void addJarToClassLoaderList(String jarPath, String optDir, String libDir,
                                               ClassLoader loader, boolean flag1, boolean flag2) {
        try {
            // The jar's loader has loader as its parent; only its dex elements are used
            // afterwards.
            DexClassLoader jarLoader = new DexClassLoader(jarPath, optDir, libDir, loader);
            Object jarElements = getField(getField(jarLoader, "pathList"), "dexElements");
            Object pathList = getField(loader, "pathList");
            Object elements = getField(pathList, "dexElements");
            int count = Array.getLength(elements);
            int added = Array.getLength(jarElements);
            // The new array keeps the platform's element type; a plain Object[] wouldn't fit the
            // dexElements field and setField would throw.
            Object all = Array.newInstance(elements.getClass().getComponentType(), count + added);
            // Existing elements stay first, so a class in both still resolves from the original
            // path and the jar only adds classes. Example: 2 existing plus 1 added gives 3, with
            // the jar's element at index 2.
            System.arraycopy(elements, 0, all, 0, count);
            System.arraycopy(jarElements, 0, all, count, added);
            setField(pathList, "dexElements", all);
            Xlog.d(TAG, "added %s", jarPath);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks up the superclasses, since pathList is declared on BaseDexClassLoader, not on
     * subclasses such as PathClassLoader or DexClassLoader.
     */
    private static Field findField(Object obj, String name) throws NoSuchFieldException {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object getField(Object obj, String name) throws Exception {
        return findField(obj, name).get(obj);
    }

    private static void setField(Object obj, String name, Object value) throws Exception {
        findField(obj, name).set(obj, value);
    }
}
