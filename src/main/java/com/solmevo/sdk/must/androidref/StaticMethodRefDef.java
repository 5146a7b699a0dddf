package com.solmevo.sdk.must.androidref;

import java.lang.reflect.Method;

/**
 * Invoked with a null receiver. Failures are printed and give null, the same as a null result.
 */
public class StaticMethodRefDef<T> {
    private final Method mMethod;

    public StaticMethodRefDef(Method method) {
        mMethod = method;
    }

    public T invoke(Object... args) {
        try {
            return (T) mMethod.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
