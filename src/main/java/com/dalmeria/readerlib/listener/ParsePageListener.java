/*
 * One callback that returns an int height used by page parsing.
 */
package com.dalmeria.readerlib.listener;

public interface ParsePageListener {
    int pageAdHeight();
}
