package com.solmevo.sdk.must.androidref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static FieldRefDef of a ref class with the name of the target's declared field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldInfo {
    /**
     * Resolved with getDeclaredField, so it names a field the target declares itself, not an
     * inherited one.
     */
    String name();
}
