/*
 * Reports a type 2 play result to the tracker, with current network availability, the error code
 * and details, when called for the tracker's current episode.
 */
package com.daltedex.literaturemodule.shorts

import com.daltedex.library.utils.NetworkUtils

internal class StartVideoCacheProgressCallback(private val tracker: ShortsPlayTracker) : (Int, Int, String?) -> Unit {

    override fun invoke(episodeIndex: Int, errCode: Int, errDetails: String?) {
        // Ignores callbacks for an episode other than the current one.
        if (episodeIndex != tracker.episode?.episodeId){
            return
        }
        val network = NetworkUtils.instance.checkNetworkAvailable()
        tracker.reportPlayResult(2, network, errCode, errDetails)
    }
}
