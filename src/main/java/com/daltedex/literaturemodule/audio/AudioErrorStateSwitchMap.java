/*
 * Ordinal-indexed lookup tables that turn AudioConst ERROR and STATE constants into small case
 * numbers for branching; a constant not assigned below reads 0.
 */
package com.daltedex.literaturemodule.audio;

import com.daltedex.literaturemodule.audio.utils.AudioConst;

public final class AudioErrorStateSwitchMap {
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$ERROR = new int[AudioConst.ERROR.values().length];
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE;

    static {
        // NETWORK becomes 1 and RESOURCE 2; any other ERROR constant, such as OTHER, reads 0.
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$ERROR[AudioConst.ERROR.NETWORK.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$ERROR[AudioConst.ERROR.RESOURCE.ordinal()] = 2;
        // Sized from values(), so every STATE ordinal is in range; STARTED, COMPLETED, STOPPED,
        // IDLE and ERROR get 1 to 5, while PAUSED, numbered in AudioStateSwitchMap, stays 0 in
        // this table.
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE = new int[AudioConst.STATE.values().length];
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.STARTED.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.COMPLETED.ordinal()] = 2;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.STOPPED.ordinal()] = 3;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.IDLE.ordinal()] = 4;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$STATE[AudioConst.STATE.ERROR.ordinal()] = 5;
    }
}
