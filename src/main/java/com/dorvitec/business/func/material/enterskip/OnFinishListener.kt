package com.dorvitec.business.func.material.enterskip

/** Told when the splash countdown (with or without an ad) has run out or was skipped. */
fun interface OnFinishListener {
    fun onFinish()
}
