/*
 * Supplies a long-press timeout and an on/off switch.
 */
package com.dalmeria.readerlib.paragraph;

public interface ParagraphControlDelegate {

    long getLongPressTimeout();

    boolean isEnable();
}
