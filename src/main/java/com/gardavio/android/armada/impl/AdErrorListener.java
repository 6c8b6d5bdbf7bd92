/*
 * Callback that receives an interstitial ad together with its error message.
 */
package com.gardavio.android.armada.impl;

import com.gardavio.android.armada.api.InterstitialAd;

public interface AdErrorListener
{
	void onAdError( InterstitialAd ad, String errorMsg );
}
