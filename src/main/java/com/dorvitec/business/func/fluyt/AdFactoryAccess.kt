package com.dorvitec.business.func.fluyt

import com.dorvitec.business.wwkk

/** The ad slots (FluytAdManager), created and registered on first use. */
fun wwkk.getAdFactory(): BootCallbacks {
    wwkk.AppSdkRegistry.find(BootCallbacks::class.java)?.let { return it }
    FluytAdManager.ensureInstance()
    return wwkk.AppSdkRegistry.find(BootCallbacks::class.java)!!
}
