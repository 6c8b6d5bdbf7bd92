/*
 * Maps AudioConst.TIMER ordinals to case numbers, UNTIMED to 1 and END_CHAPTER to 2, with any
 * other TIMER constant at 0, so a branch can read the table by ordinal.
 */
package com.daltedex.literaturemodule.audio.utils;

public final class AudioTimerSwitchMap {
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$TIMER = new int[AudioConst.TIMER.values().length];

    static {
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$TIMER[AudioConst.TIMER.UNTIMED.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$TIMER[AudioConst.TIMER.END_CHAPTER.ordinal()] = 2;
    }
}
