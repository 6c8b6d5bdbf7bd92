/*
 * Accepts a single text message to log; each implementation decides where it goes.
 */
package com.daltedex.literaturemodule.debug;

public interface DebugOutput {
    void log(String s);
}
