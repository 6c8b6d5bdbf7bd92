package com.gardavio.android.armada.sdk;

import com.gardavio.android.armada.core.BaseAdMaterial;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Decides whether a material can be played, and release ends the player's use.
 * One player serves one request of a fetcher: a material is handed out at most once, and never
 * when it has expired; release starts a new request.
 */
public final class AdPlayer {

    private final Set<BaseAdMaterial> played = Collections.newSetFromMap(new IdentityHashMap<BaseAdMaterial, Boolean>());

    public final synchronized void release() {
        played.clear();
    }

    public final synchronized boolean canPlay(BaseAdMaterial material) {
        if (material == null || material.isExpired() || played.contains(material)) {
            return false;
        }
        played.add(material);
        return true;
    }
}
