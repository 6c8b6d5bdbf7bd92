package com.gardavio.android.armada.dvpt

import android.content.Context

/** One device value the SDK reports; CachedDeviceProperty caches what fetch reads. */
interface DeviceProperty {
    fun fetch(context: Context): Any?
}
