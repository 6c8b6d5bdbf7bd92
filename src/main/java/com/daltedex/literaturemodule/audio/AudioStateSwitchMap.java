/*
 * Maps AudioConst.STATE ordinals to case numbers, STOPPED 1, IDLE 2, STARTED 3 and PAUSED 4, with
 * any other state left at 0, so a branch on a state can read the table by ordinal.
 */
package com.daltedex.literaturemodule.audio;

import com.daltedex.literaturemodule.audio.utils.AudioConst;

public final class AudioStateSwitchMap {
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE = new int[AudioConst.STATE.values().length];

    static {
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.STOPPED.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.IDLE.ordinal()] = 2;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.STARTED.ordinal()] = 3;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.PAUSED.ordinal()] = 4;
    }
}
