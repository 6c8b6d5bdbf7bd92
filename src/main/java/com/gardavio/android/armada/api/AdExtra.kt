package com.gardavio.android.armada.api

/**
 * A named extra a platform entry of the ad config carries to the network's load (for example a
 * bid unit id and its payload).
 */
data class AdExtra(val name: String?, val value: String?)
