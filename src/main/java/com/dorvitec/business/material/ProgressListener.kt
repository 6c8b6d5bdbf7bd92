package com.dorvitec.business.material

/** Told how far (ms) the waiting screen before a material has got. */
fun interface ProgressListener {
    fun onProgress(elapsedMillis: Long)
}
