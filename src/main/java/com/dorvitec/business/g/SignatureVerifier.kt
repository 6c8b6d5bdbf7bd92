/*
 * Checks the app's signing key against the key list from wwkk.properties(). When no key matches,
 * it reports the certificate details and crashes the app from the main thread. verify is the entry
 * point: isSignatureValid decides, and reportSignature sends the issuer and public key to
 * Crashlytics and the event recorder. A runnable posted to the main looper then throws
 * IllegalStateException. When the key list is null, no check runs at all.
 */
package com.dorvitec.business.g

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

object SignatureVerifier {

    private val errorMessage = "WSPK"

    private fun getValidKeys(): List<String>? {
        return wwkk.properties().getValidPublicKeys()
    }

    private fun hasValidKeys(): Boolean {
        return wwkk.properties().getValidPublicKeys() != null
    }

    private fun throwError(): Nothing {
        throw IllegalStateException(errorMessage)
    }

    private fun throwDelayed(): Nothing {
        throwError()
    }

    fun verify(context: Context) {
        if (!hasValidKeys()) return
        if (!isSignatureValid(context)) {
            reportSignature(context)
            val mainHandler = Handler(Looper.getMainLooper())
            // The throw runs about 3 ms later on the main looper, not inside this call, so verify
            // itself returns normally and the exception is uncaught on that thread.
            mainHandler.postDelayed({
                throwDelayed()
            }, 3)
        }
    }

    private fun reportSignature(context: Context) {
        val issuer = CertificateHelper.getIssuerName(context)
        val signature = CertificateHelper.getSignatures(context)?.get(0)
        val pk = CertificateHelper.getPublicKey2(if (signature == null) null else signature.toByteArray())
        FirebaseCrashlytics.getInstance().setCustomKey("sig_issuer", issuer ?: "")
        FirebaseCrashlytics.getInstance().setCustomKey("sig_pk",pk?: "")
        val map = HashMap<String,Any>()
        map.put("sig_issuer",issuer ?: "")
        map.put("sig_pk", pk?: "")
        // The flush call comes right after the record call and before the delayed throw is posted.
        wwkk.event().record("B_SIG_ERROR", map)
        wwkk.event().flush()

    }

    private fun isSignatureValid(context: Context): Boolean {
        // A null list counts as valid, while an empty list fails every time.
        val validKeys = getValidKeys() ?: return true
        if (validKeys.isEmpty()) return false
        for (key in validKeys) {
            var fk: String? = null
            try {
                // Any exception while building a fingerprint is logged to Crashlytics along with
                // the key, and the check then counts as passed.
                fk = CertificateHelper.buildKeyFingerprint(context, key)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().setCustomKey("vpk", key)
                FirebaseCrashlytics.getInstance().recordException(e)
                return true
            }
            // A null fingerprint never matches, because key is a non-null list element.
            if (TextUtils.equals(fk, key)) {
                return true
            }
        }

        // This fallback is only reached when no listed key matched.
        val issuer = CertificateHelper.getIssuerName(context)

        // An issuer with this digest is accepted even though no key matched
        if ("2ef499ad323100d820bcd0060c36b361".equals(Utils.md5(issuer ?: "")) ) {
            // Report this case only once
            if (!SettingsStore.getInstance().getBoolean("WKBASE_IS_RECORD_GOO_SIG",false)) {
                // The flag is stored before the event is recorded, so B_GOO_SIG is sent at most
                // once per saved settings.
                SettingsStore.getInstance().setBoolean("WKBASE_IS_RECORD_GOO_SIG",true)
                val signature = CertificateHelper.getSignatures(context)?.get(0)
                val pk = CertificateHelper.getPublicKey2(if (signature == null) null else signature.toByteArray())
                val map = HashMap<String,Any>()
                map.put("sig_issuer",issuer ?: "")
                map.put("sig_pk", pk?: "")
                wwkk.event().record("B_GOO_SIG", map)
            }
            return true
        }

        return false
    }
}
