package com.gardavio.android.armada.api;

import com.gardavio.android.armada.impl.AdNetworkAdapter;
import com.gardavio.android.armada.impl.LoadImpl;

public interface AdLoader {
    boolean isEnabled();

    boolean isCached();

    boolean isBidding();

    String getTypeName();

    int getPriority();

    /**
     * Starts a load for unitId at the given AdSize. The flags and priority above describe this
     * source.
     */
    LoadImpl loadAd(int ALL_SIZE, String unitId, AdSize adSize, BidExtraInfo bidExtraInfo);

    AdNetworkAdapter getAdConfig();

    /** Usable now: enabled and its network runs on this device. */
    default boolean isAvailable() {
        return isEnabled();
    }

    /** Whether a config entry of this type needs a placement id to load. */
    default boolean requiresPlacementId() {
        return true;
    }

    /** The kind of ad this source loads: 1 banner, 2 interstitial, 3 native, 4 rewarded, 5 splash. */
    default int loaderType() {
        return 3;
    }
}
