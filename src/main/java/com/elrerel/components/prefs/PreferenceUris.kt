package com.elrerel.components.prefs

import android.content.Context
import android.net.Uri
import android.text.TextUtils

object PreferenceUris {
    private const val PREF_URI_SCHEME = "content"
    private val uriCache = HashMap<String, Uri>()

    fun getGroupUri(context: Context?, groupName: String?): Uri {
        if (TextUtils.isEmpty(groupName)) {
            throw IllegalArgumentException("groupName is null")
        }
        if (context == null) {
            throw IllegalArgumentException("context is null")
        }

        val uri = uriCache[groupName]
        if (uri == null) {

            val builder = Uri.Builder()
            builder.scheme(PREF_URI_SCHEME)
                    .authority(getAuthority(context))
                    .appendPath(groupName)
            return builder.build()
        }
        return uri
    }

    private fun getAuthority(context: Context): String {
        // The authority comes from the caller's package, so package a.b yields
        // a.b.components_preference_provider.
        return context.packageName + ".components_preference_provider"
    }

}
