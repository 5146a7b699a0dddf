package com.solmevo.sdk.must.androidref;

import java.lang.reflect.Field;

/**
 * A resolved field, already made accessible. The receiver is null for a static field. A failed get
 * gives null; a failed set is printed and ignored.
 */
public class FieldRefDef<T> {
    private final Field mField;

    public FieldRefDef(Field field) {
        mField = field;
    }

    public T get(Object receiver) {
        try {
            return (T) mField.get(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void set(Object receiver, T value) {
        try {
            mField.set(receiver, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
