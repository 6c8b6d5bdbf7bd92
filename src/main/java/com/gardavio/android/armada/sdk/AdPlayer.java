package com.gardavio.android.armada.sdk;

import com.gardavio.android.armada.core.BaseAdMaterial;

/**
 * Decides whether a material can be played, and release ends the player's use.
 */
public final class AdPlayer {

    public final void release() {
        throw null;
    }

    public final boolean canPlay(BaseAdMaterial material) {
        throw null;
    }
}
