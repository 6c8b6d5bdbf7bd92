/*
 * Maps page names to type names, in lowercase as the constants are declared, since callers receive
 * the name string.
 */
package com.dorvitec.business.func.apptracer

import android.content.res.Resources
import com.dorvitec.business.R
import com.dorvitec.business.wwkk

enum class PageType {
    activity,
    secondary_page,
    fragment,
    others,

    /** fluyt 页  */
    fluyt {
        override fun match(pageName: String): Boolean {
            return mFluytPageList.contains(pageName)
        }
    },
    count,
    all_duration,
    btn,
    play;

    internal open fun match(pageName: String): Boolean {
        return false
    }

    companion object {
        /**
         * The set is filled once, when the companion is first initialized. If the resource array
         * is missing, the set stays empty and fluyt never matches.
         */
        private var mFluytPageList = HashSet<String>()

        init {
            try {
                val stringArray =
                    wwkk.app().resources.getStringArray(R.array.fluyt_activity_list)
                mFluytPageList.addAll(stringArray.toList())
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }

        /**
         * Precedence runs in this order: a custom mapping in the tracer's pageTypes, then the
         * first constant whose match returns true (only fluyt overrides match), then defaultType.
         */
        fun resolveType(name: String, defaultType: PageType): String {
            //遍历自定义页面，返回对应的类型，如果没有找到，从枚举中寻找，再没找到，就用默认的
            (wwkk.appTracer() as AppTracerImpl).pageTypes[name]?.let {
                return it.name
            }

            values().forEach {
                if (it.match(name)) {
                    return it.name
                }
            }
            return defaultType.name
        }
    }

}
