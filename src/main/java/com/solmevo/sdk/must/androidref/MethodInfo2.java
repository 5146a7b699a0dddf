package com.solmevo.sdk.must.androidref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Like MethodInfo, with parameter types given as TypeItems, so hidden classes can be named.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodInfo2 {
    String name();

    /**
     * ClassRefDef flattens the items in order into one parameter list.
     */
    TypeItem[] value();
}
