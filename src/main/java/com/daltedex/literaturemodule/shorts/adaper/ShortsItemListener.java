/*
 * Receives a shorts item's clicks and its named actions.
 */
package com.daltedex.literaturemodule.shorts.adaper;

import com.daltedex.literaturemodule.data.db.entity.Shorts;

public interface ShortsItemListener {
    void onShortsClick(Shorts shorts);
    void onShortsAction(Shorts shorts, String action);
}
