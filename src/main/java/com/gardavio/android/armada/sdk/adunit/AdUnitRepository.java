/*
 * Declares a lookup that returns an AdUnitInfo for an integer index.
 */
package com.gardavio.android.armada.sdk.adunit;

public final class AdUnitRepository {

    public final AdUnitInfo getAdUnit(int index) {
        throw null;
    }
}
