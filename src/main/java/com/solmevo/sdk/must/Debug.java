/*
 * Two compile-time flags that other classes read to gate debug logging.
 */
package com.solmevo.sdk.must;

public class Debug {

    public static final boolean DEBUG = true;

    public static final boolean DEBUG_VV = true;
}
