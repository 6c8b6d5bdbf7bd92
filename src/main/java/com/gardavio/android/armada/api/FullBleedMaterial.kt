package com.gardavio.android.armada.api

/**
 * A material that fills its slot edge to edge: the strip (banner) materials, which carry the
 * RewardAd marker (StripMaterial and the wrappers that show a strip as native or interstitial ad).
 */
typealias FullBleedMaterial = RewardAd
