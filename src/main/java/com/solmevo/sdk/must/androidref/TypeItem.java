package com.solmevo.sdk.must.androidref;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A run of parameter types: the classes themselves (type 0), or class names loaded by name
 * (type 1).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeItem {
    Class[] classes() default {};

    String[] strings() default {};

    /**
     * Only 1 reads strings; every other value reads classes.
     */
    int type() default 0;
}
