/*
 * Ordinal-indexed table turning AudioConst.VOICE constants into case numbers 1 to 6 in the order
 * assigned below; a VOICE constant not listed reads 0, and the array length follows values(), so
 * every ordinal indexes inside it.
 */
package com.daltedex.literaturemodule.audio;

import com.daltedex.literaturemodule.audio.utils.AudioConst;

public final class AudioVoiceSwitchMap {
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE = new int[AudioConst.VOICE.values().length];

    static {
        // PAY_UNLOCK and PAY_PURCHASE take 1 and 2, the CHAPTER_ constants 3 and 4, and the ERROR_
        // constants 5 and 6.
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE[AudioConst.VOICE.PAY_UNLOCK.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE[AudioConst.VOICE.PAY_PURCHASE.ordinal()] = 2;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE[AudioConst.VOICE.CHAPTER_ONGOING.ordinal()] = 3;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE[AudioConst.VOICE.CHAPTER_COMPLETED.ordinal()] = 4;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE[AudioConst.VOICE.ERROR_NET.ordinal()] = 5;
        $SwitchMap$com$daltedex$literaturemodule$audio$utils$AudioConst$VOICE[AudioConst.VOICE.ERROR_OTHER.ordinal()] = 6;
    }
}
