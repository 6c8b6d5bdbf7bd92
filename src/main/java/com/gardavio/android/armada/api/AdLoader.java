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
     * Starts a load for unitId at the given StrS size. The flags and priority above describe this
     * source.
     */
    LoadImpl loadAd(int ALL_SIZE, String unitId, StrS adSize, BidExtraInfo bidExtraInfo);

    AdNetworkAdapter getAdConfig();
}
