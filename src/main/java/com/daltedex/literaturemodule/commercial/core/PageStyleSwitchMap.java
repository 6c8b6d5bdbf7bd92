/*
 * Holds two identical lookup tables that turn a PageStyle constant into a small case number,
 * indexed by the constant's ordinal, so switches over PageStyle can branch on plain ints.
 */
package com.daltedex.literaturemodule.commercial.core;

import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle;

public final class PageStyleSwitchMap {
    /**
     * Sized to all PageStyle values; any style not set in the static block keeps the default 0.
     */
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle = new int[PageStyle.values().length];
    public static final int[] $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$;

    static {
        // GREEN, BLUE, PINK, WHITE and NIGHT map to 1 through 5 in that order; for example,
        // table[NIGHT.ordinal()] is 5.
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle[PageStyle.GREEN.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle[PageStyle.BLUE.ordinal()] = 2;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle[PageStyle.PINK.ordinal()] = 3;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle[PageStyle.WHITE.ordinal()] = 4;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle[PageStyle.NIGHT.ordinal()] = 5;
        // The second table is filled with the same numbers, so a change to one mapping has to be
        // made in both to keep them matching.
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$ = new int[PageStyle.values().length];
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$[PageStyle.GREEN.ordinal()] = 1;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$[PageStyle.BLUE.ordinal()] = 2;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$[PageStyle.PINK.ordinal()] = 3;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$[PageStyle.WHITE.ordinal()] = 4;
        $SwitchMap$com$daltedex$literaturemodule$book$read$readerpage$local$PageStyle$[PageStyle.NIGHT.ordinal()] = 5;
    }
}
