/*
 * Holds this SDK's version string in a public static field that is not final.
 */
package com.valtarel.tracker.tracer.util;

public class SdkVersion {
    public static String VERSION = "72.1.5";
}
