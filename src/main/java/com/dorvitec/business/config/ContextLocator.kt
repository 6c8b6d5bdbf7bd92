/*
 * Gives LocatingAssist a Context, by default the application context taken from wwkk.app() at
 * construction. It answers each region lookup by delegating to whatever wwkk.configProvider()
 * returns at that call.
 */
package com.dorvitec.business.config

import android.content.Context
import com.dorvitec.business.wwkk
import com.dorvitec.business.locating.LocatingAssist
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.RegionInfo

class ContextLocator(private val context: Context = wwkk.app().applicationContext) : LocatingAssist() {
    override fun getContext(): Context = context

    override fun getRegionConfig(region: Region): RegionInfo {
        return wwkk.configProvider().resolveRegionInfo(region)
    }
}
