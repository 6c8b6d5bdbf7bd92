package com.dorvitec.webcomponent.customtabhelper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService

/** Finds a browser that serves custom tabs; without one a fallback opens the page. */
object CustomTabHelper {

    /** Opens a page when no browser serves custom tabs. */
    interface CustomTabFallback {
        fun openUri(context: Context, uri: Uri)
    }

    /** The package of a browser with a custom tabs service (the default browser first), or null. */
    @JvmStatic
    fun getPackageToUse(context: Context): String? {
        val pm = context.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        val defaultPackage = pm.resolveActivity(viewIntent, 0)?.activityInfo?.packageName
        val browsers = pm.queryIntentActivities(viewIntent, 0).map { it.activityInfo.packageName }
        val withService = browsers.filter { pkg ->
            val service = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg)
            pm.resolveService(service, 0) != null
        }
        return if (defaultPackage != null && defaultPackage in withService) defaultPackage else withService.firstOrNull()
    }
}
