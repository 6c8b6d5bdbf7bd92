package com.daltedex.literaturemodule.debug

/** Told the new host after HostDialogFragment switches the environment. */
interface HostUrlCallback {
    fun onHostUrlChanged(hostUrl: String)
}
