package com.mirivo.api;

/**
 * VERSION is a compile-time constant, so code that reads it gets the value inlined when compiled.
 */
public class BuildInfo {

    /**
     * <p>
     * Version name.
     * </p>
     * Value: 2.2.68
     */
    public static final String VERSION = "2.2.68";

}
