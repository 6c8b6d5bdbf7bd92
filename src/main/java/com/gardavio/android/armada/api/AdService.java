/*
 * Addresses every ad-slot operation by an int loadId: load, query, fetch results, listen and
 * destroy.
 */
package com.gardavio.android.armada.api;

import java.util.List;

public interface AdService {

    void setListener(int loadId, AdStateListener adListener);

    boolean isLoaded(int loadId);

    InterstitialAd getAdSlot(int loadId);

    List<NativeAdData> getAdList(int loadId);

    AdErrorInfo getAdInfo(int loadId);

    void destroySlot(int loadId);

    void loadSlot(int loadId);

    boolean isShowing(int loadId);
}
