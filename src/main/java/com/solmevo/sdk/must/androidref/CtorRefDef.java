package com.solmevo.sdk.must.androidref;

import java.lang.reflect.Constructor;

/**
 * A resolved constructor. Any failure in newInstance, including one the constructor throws, is
 * printed and gives null.
 */
public class CtorRefDef<T> {
    private final Constructor<?> mCtor;

    public CtorRefDef(Constructor<?> ctor) {
        mCtor = ctor;
    }

    public T newInstance(Object... args) {
        try {
            return (T) mCtor.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
