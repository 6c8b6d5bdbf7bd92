package com.gardavio.android.armada.sdk

import android.content.Context
import android.content.SharedPreferences

/**
 * The ad config the server sent for each ad space (the JSON ConfigLoader hands to the group
 * loader), kept in shared preferences so the next request can build its groups at once.
 */
class SpaceConfigStore private constructor(private val app: Context) {
    private val prefs: SharedPreferences =
        app.getSharedPreferences("armada_space_config", Context.MODE_PRIVATE)

    fun getConfig(adSpace: Int): String? = prefs.getString("config_$adSpace", null)

    /** The config the space used before the last one was saved; used when the current is empty. */
    fun getBackupConfig(adSpace: Int): String? = prefs.getString("backup_$adSpace", null)

    fun saveConfig(adSpace: Int, data: String) {
        val editor = prefs.edit()
        prefs.getString("config_$adSpace", null)?.let {
            if (it.isNotEmpty() && it != "{}") editor.putString("backup_$adSpace", it)
        }
        editor.putString("config_$adSpace", data).apply()
    }

    companion object {
        @Volatile
        private var store: SpaceConfigStore? = null

        fun get(context: Context): SpaceConfigStore {
            val app = context.applicationContext ?: context
            return store?.takeIf { it.app === app }
                ?: synchronized(this) { SpaceConfigStore(app).also { store = it } }
        }
    }
}
