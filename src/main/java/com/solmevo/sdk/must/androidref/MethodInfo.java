package com.solmevo.sdk.must.androidref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method ref with the target's method name and parameter types. An empty name
 * means the constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodInfo {
    String name();

    /**
     * Exact parameter types in order; getDeclaredMethod matches only methods the target declares,
     * not inherited ones.
     */
    Class[] value();
}
