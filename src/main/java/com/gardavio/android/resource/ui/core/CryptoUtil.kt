/*
 * Encrypts and decrypts short strings with AES in CBC mode under a key that is the SHA-256 digest
 * of salt joined with the two key parts from StringCipher. digestSalted pads the text to a
 * multiple of 32 bytes, and encryptAes puts a random 16-character IV in front of the ciphertext
 * before passing it to BytesTransform.encode. decryptText reverses this through decryptAes and
 * stripPadding. Failures are printed and surface as an empty string from the AES methods or null
 * from the text methods.
 */
package com.gardavio.android.resource.ui.core

import android.text.TextUtils
import com.gardavio.android.resource.ui.core.codec.BytesTransform
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtil {
    private var salt = "YOUR_SALT"

    // Hashed with SHA-256 to derive the AES key
    private fun buildSalt(): String {
        // The order of the three parts matters: the same parts joined in another order digest to a
        // different key.
        return salt + StringCipher.getKey(StringCipher.keyIdFirst) + StringCipher.getKey(StringCipher.keyIdSecond)
    }

    fun randomAlphanumeric(size: Int): String {
        val sb = StringBuilder()
        val rnd = SecureRandom()
        // 36 possible characters; a 16-character IV built from them is 16 ASCII bytes, the AES
        // block size IvParameterSpec needs here.
        val letters = "abcdefghijklmnopqrstuvwxyz0123456789"
        for (i in 0 until size) {
            sb.append(letters[rnd.nextInt(letters.length)])
        }
        return sb.toString()
    }

    fun padToBlockSize(s: String): String {
        val blockSize = 32
        var padSize = blockSize
        try {
            val bytes = s.toByteArray(Charset.forName("UTF-8"))
            // Always adds 1 to 32 bytes: 10 bytes get 22 more and 32 bytes get a full 32, so the
            // last byte always gives the count to remove. Each pad char is below 128 and encodes
            // as one UTF-8 byte, keeping the total a multiple of 32.
            padSize = blockSize - bytes.size % blockSize
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val padChar = padSize.toChar()
        val stringBuilder = StringBuilder(s)
        for (i in 0 until padSize) {
            stringBuilder.append(padChar)
        }
        return stringBuilder.toString()
    }

    fun encryptAes(message: ByteArray, key: ByteArray): String {
        try {
            val skeySpec =
                SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            // The IV is random printable text rather than raw random bytes, and it is written
            // ahead of the ciphertext so decryptAes can skip it.
            val iv = randomAlphanumeric(16)
            val ivContent = iv.toByteArray()
            val ivParameterSpec =
                IvParameterSpec(ivContent)
            cipher.init(
                Cipher.ENCRYPT_MODE,
                skeySpec,
                ivParameterSpec
            )
            // NoPadding needs the input length to be a multiple of 16; digestSalted ensures this
            // through padToBlockSize, while any other input of the wrong length makes doFinal
            // throw and an empty string is returned.
            val cipherData = cipher.doFinal(message)
            val finalData = concatBytes(
                iv.toByteArray(),
                cipherData
            )
            return BytesTransform.encode(finalData)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun stripPadding(input: ByteArray?): ByteArray? {
        var output: ByteArray? = null
        if (input == null || input.isEmpty()) {
            return output
        }
        // The last byte gives the pad length: 64 bytes ending in 22 give 42 bytes. A value of 0
        // keeps everything, while a negative byte or one equal to or above the length returns
        // null.
        var last = input[input.size - 1].toInt()
        var size = input.size - last
        if (size <= 0 || size > input.size) {
            return output
        }
        output = ByteArray(size)
        System.arraycopy(input, 0, output, 0, size)
        return output
    }

    fun decryptText(input: String): String? {
        if (TextUtils.isEmpty(input)) {
            return null
        }
        try {
            val digester = MessageDigest.getInstance("SHA-256")
            digester.update(
                buildSalt().toByteArray(Charset.forName("UTF-8"))
            )
            val key = digester.digest()
            // decryptAes returns the plaintext as a String, so it is turned back into UTF-8 bytes
            // here before the pad byte is read.
            val bytes = decryptAes(input.toByteArray(Charset.forName("UTF-8")), key)
            val output = stripPadding(
                bytes.toByteArray(Charset.forName("UTF-8")))
            if (output != null) {
                return String(output)
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Encrypts status rather than hashing it: the digest only derives the AES key, and the return
     * value is the IV-prefixed, encoded ciphertext from encryptAes.
     */
    fun digestSalted(status: String): String? {
        if (TextUtils.isEmpty(status)) {
            return null
        }
        try {
            val digester = MessageDigest.getInstance("SHA-256")
            digester.update(buildSalt().toByteArray(Charset.forName("UTF-8")))
            val key = digester.digest()
            val bytes = padToBlockSize(status).toByteArray(Charset.forName("UTF-8"))
            return encryptAes(bytes, key)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return null
    }

    // A fresh IV only garbles the first block, which holds the IV prefix and is dropped
    fun decryptAes(message: ByteArray, key: ByteArray): String {
        var message = message
        return try {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            val skeySpec = SecretKeySpec(key, "AES")
            val iv = randomAlphanumeric(16)
            val ivContent = iv.toByteArray()
            val ivParameterSpec = IvParameterSpec(ivContent)
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec)
            // Decoding must come before doFinal; the decoded bytes are the 16-byte IV text
            // followed by whole ciphertext blocks.
            message = BytesTransform.decode(message)
            val decryptedData = cipher.doFinal(message)
            val data = dropPrefix(iv.toByteArray(), decryptedData)
            String(data)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun concatBytes(data1: ByteArray, data2: ByteArray): ByteArray {
        val data = ByteArray(data1.size + data2.size)
        System.arraycopy(data1, 0, data, 0, data1.size)
        System.arraycopy(data2, 0, data, data1.size, data2.size)
        return data
    }

    fun dropPrefix(prefix: ByteArray, data: ByteArray): ByteArray {
        // Throws if data is shorter than prefix; inside decryptAes that is caught and becomes an
        // empty string.
        return Arrays.copyOfRange(data, prefix.size, data.size)
    }
}
