package com.dorvitec.business.func.fluyt

import com.gardavio.android.armada.api.NativeAdViews

/** The views a native ad is drawn into, plus the width/height ratio its media keeps. */
interface NativeAdView : NativeAdViews {
    fun getAspectRatio(): Float
}
