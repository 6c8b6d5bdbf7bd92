/*
 * Maps ServerLocator region ids to short region codes. The three ids are read from Region when
 * ServerRegions initialises, and RegionCodes keys its table by them.
 */
package com.dorvitec.business.utils

import android.util.SparseArray
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator

object ServerRegions {
    @JvmStatic
    val usRegion: Int = Region.US.region
    @JvmStatic
    val euRegion: Int = Region.EU.region
    @JvmStatic
    val apRegion: Int = Region.AP.region

    object RegionCodes {
        /**
         * Keyed by int region id, holding only the three ids below.
         */
        private val codesByRegion = SparseArray<String>()

        /**
         * Reading the outer ids here initialises ServerRegions first, so the keys are set before
         * any put. A region id other than these three has no entry.
         */
        init {
            codesByRegion.put(usRegion, "us")
            codesByRegion.put(euRegion, "eu")
            codesByRegion.put(apRegion, "ap")
        }

        /**
         * 返回当前服务端区域的代码。
         */
        fun getCurrentCode(): String =
            codesByRegion.get(ServerLocator.getActiveRegion(true).region)

        /**
         * 兜底的默认区域代码。
         */
        fun getDefaultCode(): String = "us"
    }
}
