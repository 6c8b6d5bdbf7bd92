/*
 * Ad unit error info whose error name is the unit's adUnitId field.
 */
package com.gardavio.android.armada.sdk.adunit;

import com.gardavio.android.armada.api.AdErrorInfo;

public final class AdUnitInfo implements AdErrorInfo {

    private String adUnitId;

    @Override
    public String getErrorName() {
        return adUnitId;
    }

}
