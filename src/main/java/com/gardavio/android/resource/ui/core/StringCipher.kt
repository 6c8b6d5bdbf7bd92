/*
 * Supplies the two key parts that CryptoUtil joins with its salt, and exposes CryptoUtil's decrypt
 * and encrypt text methods as static calls for Java callers.
 */
package com.gardavio.android.resource.ui.core

object StringCipher {
    var keyIdFirst = 0x0001
    var keyIdSecond = 0x0002
    private var keyFirst = "YOUR_KEY_PART_1"

    private var keySecond = "YOUR_KEY_PART_2"

    @JvmStatic
    fun protect(content: String): String? {
        return CryptoUtil.decryptText(
            content
        )
    }

    @JvmStatic
    fun restore(content: String): String? {
        return CryptoUtil.digestSalted(
            content
        )
    }

    /**
     * Compares against the current values of the public keyIdFirst and keyIdSecond; any other id
     * gives no key part.
     */
    fun getKey(keyId: Int): String {
        return when (keyId) {
            keyIdFirst -> {
                keyFirst
            }
            keyIdSecond -> {
                keySecond
            }
            else -> {
                ""
            }
        }
    }
}
