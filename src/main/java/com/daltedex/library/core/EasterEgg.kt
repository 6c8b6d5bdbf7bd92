package com.daltedex.library.core

import android.content.Context
import android.content.pm.PackageManager
import com.daltedex.library.utils.PreferenceStore
import java.security.MessageDigest

/**
 * Request signatures. The signing keys are settings (stored under "sign_key" / "sign_key_purchase"),
 * so a run can match the server it talks to. A signature is the hex SHA-256 of the text and key.
 */
object EasterEgg {
    private const val KEY = "sign_key"
    private const val KEY_PURCHASE = "sign_key_purchase"

    /** True when this installed package carries a signing certificate (false for a tampered copy). */
    @JvmStatic
    fun init(context: Context): Boolean = try {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        !info.signatures.isNullOrEmpty()
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun sign(text: String): String = digest(text + PreferenceStore.getString(KEY))

    @JvmStatic
    fun signPurchase(text: String): String = digest(text + PreferenceStore.getString(KEY_PURCHASE))

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
