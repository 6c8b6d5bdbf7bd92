/*
 * Reads the running app's signing certificate and turns its first signature into text: the issuer
 * name, the public key's string form, and a 40-character fingerprint cut from that key text.
 * getSignatures supplies the signatures to the other three methods. getPublicKey2 parses raw
 * certificate bytes with an X.509 CertificateFactory, and buildKeyFingerprint builds on its
 * output. No state is kept between calls. Most failures come back as null, though
 * buildKeyFingerprint returns an empty string for a null context or empty key.
 */
package com.dorvitec.business.g

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.TextUtils
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object CertificateHelper {

    fun getIssuerName(context: Context): String? {
        var d: String? = null
        // Only the first signature is parsed; a null or empty array leaves d null.
        val encodedCT: Array<Signature>? = CertificateHelper.getSignatures(context)
        if (encodedCT != null && encodedCT.isNotEmpty()) {
            val signature: Signature = encodedCT[0]
            try {
                val rawCert: ByteArray = signature.toByteArray()
                val certFactory: CertificateFactory = CertificateFactory.getInstance("X.509")
                val cert: X509Certificate = certFactory.generateCertificate(ByteArrayInputStream(rawCert)) as X509Certificate
                // The result is the string form of the issuer distinguished name; any parsing
                // exception is printed and leaves d null.
                d = cert.issuerDN.toString()
            } catch (e: CertificateException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return d
    }

    fun getSignatures(context: Context?): Array<Signature>? {
        if (context == null) {
            return null
        }
        val pm: PackageManager = context.getPackageManager()
        val packName: String = context.getPackageName()
        try {
            // 64 is PackageManager.GET_SIGNATURES, which is what makes packinfo.signatures get
            // filled in. Any exception here is swallowed and falls through to the null return.
            val packinfo: PackageInfo = pm.getPackageInfo(packName, 64)
            return packinfo.signatures
        } catch (e: Exception) {
        }
        return null
    }

    fun getPublicKey2(rawCert: ByteArray?): String? {
        var pk: String? = null
        if (rawCert == null) {
            return null
        }
        try {
            val certFactory: CertificateFactory = CertificateFactory.getInstance("X.509")
            val cert: X509Certificate = certFactory.generateCertificate(ByteArrayInputStream(rawCert)) as X509Certificate
            // The text is the provider's string form of the key, which buildKeyFingerprint
            // searches as plain characters.
            pk = cert.publicKey.toString()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pk
    }

    /**
     * Locates the last 16 characters of [validPublicKey] in the text of the app's public key and
     * joins fixed slices of the 256 characters starting there, so the result can be compared with
     * [validPublicKey].
     */
    fun buildKeyFingerprint(context: Context?, validPublicKey: String): String? {
        var t = ""
        if (context == null || TextUtils.isEmpty(validPublicKey)) {
            return t
        }
        val signatures: Array<Signature>? = getSignatures(context)
        if (signatures == null || signatures.isEmpty()) {
            return null
        }
        val report: String = getPublicKey2(signatures[0].toByteArray()) ?: return null
        // A validPublicKey shorter than 16 characters makes substring throw here; isSignatureValid
        // catches that.
        val key: String = validPublicKey.substring(validPublicKey.length - 16)
        // The search is case-sensitive, starts at index 0 and takes the first occurrence.
        val i: Int = report.indexOf(key,0,false)
        if (i < 0) {
            return null
        }

        // At least 256 characters must follow the match, otherwise null is returned.
        if (i + 256 > report.length) {
            return null
        }
        val substring: String = report.substring(i,i + 256)


        if (substring.length == 256){
            // The result is slices [240,256), [120,128) and [0,16), so 16 + 8 + 16 = 40
            // characters. Slice [0,16) is the searched tail itself, so the result always ends with
            // the last 16 characters of validPublicKey. An exact match therefore needs a
            // 40-character key whose first 24 characters equal the other two slices.
            t += substring.substring(240, 256)

            t += substring.substring(120, 128)

            t += substring.substring(0, 16)


        }

        return t

    }

}
