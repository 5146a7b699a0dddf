package com.solmevo.sdk.must.androidref;

import java.lang.reflect.Method;

/**
 * An instance method. Exceptions, including those the target throws, are printed and give null,
 * the same as a null result.
 */
public class MethodRefDef<T> {
    private final Method mMethod;

    public MethodRefDef(Method method) {
        mMethod = method;
    }

    public T invoke(Object receiver, Object... args) {
        try {
            return (T) mMethod.invoke(receiver, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
