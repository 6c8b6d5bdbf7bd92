/*
 * Persists the chosen region id as an Int under "activate_server_region" in the private
 * "cross_settings" preferences.
 */
package com.dorvitec.business.locating

import android.content.Context
import android.content.SharedPreferences

/**
 * 这个可以存取当前的地区
 */
object RegionStorage {

    @JvmStatic
    fun getSavedRegion(context: Context, defaultRegion: Int): Int {
        return getPreferences(context).getInt("activate_server_region", defaultRegion)
    }

    @JvmStatic
    fun saveRegion(context: Context, region: Int) {
        // commit writes synchronously before returning.
        getPreferences(context)?.edit()?.putInt("activate_server_region", region)?.commit()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("cross_settings", Context.MODE_PRIVATE)
    }
}
