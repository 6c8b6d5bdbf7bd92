/*
 * Static helpers for hex conversion, random hex tokens, RSA public-key encryption to hex and
 * AES-CBC decryption. hexToBytes relies on hexDigitValue to check each character, and
 * rsaEncryptToHex uses HEX_DIGITS for its uppercase output. The encryption methods print failures
 * and return an empty string or null, while hexToBytes rethrows them wrapped in a
 * RuntimeException.
 */
package app.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two characters make one byte, e.g. "1A" gives (1 << 4) | 10 = 26. An empty string gives an
     * empty array, while odd length, an illegal character or null input raise a RuntimeException.
     */
    public static byte[] hexToBytes(String hexString) {
        try {
            char[] data = hexString.toCharArray();
            int len = data.length;

            if ((len & 0x01) != 0) {
                throw new Exception("Odd number of characters.");
            }

            byte[] out = new byte[len >> 1];

            // two characters form the hex value.
            for (int i = 0, j = 0; j < len; i++) {
                int f = hexDigitValue(data[j], j) << 4;
                j++;
                f = f | hexDigitValue(data[j], j);
                j++;
                out[i] = (byte) (f & 0xFF);
            }

            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds 32 characters, each a uniform pick from the 16 uppercase digits, so the token carries
     * 128 random bits.
     */
    public static String randomHexString() {
        int startIndex = 0;
        int endIndex   = HEX_DIGITS.length;

        StringBuilder hexStringBuilder = new StringBuilder();
        for (int i = 0;i < 32;i++) {
            int r = startIndex + new SecureRandom().nextInt(endIndex - startIndex);
            hexStringBuilder.append(HEX_DIGITS[r]);
        }
        return hexStringBuilder.toString();
    }

    public static String rsaEncryptToHex(String sourceString, String rsaPublicKeyPem) {
        try {
            // 解析 PEM 编码的公钥
            String publicKeyPEM = rsaPublicKeyPem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "");
            byte[] publicKeyBytes = Base64.decode(publicKeyPEM, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Cipher encryptCipher = Cipher.getInstance("RSA/None/PKCS1Padding");

            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Bytes use the platform default charset. PKCS1 padding caps input at the key size in
            // bytes minus 11, e.g. 245 bytes for a 2048-bit key, whose 256-byte output becomes 512
            // hex characters; longer input throws and an empty string is returned.
            byte[] sourceByte = sourceString.getBytes();
            byte[] cipherBytes = encryptCipher.doFinal(sourceByte);
            if (cipherBytes == null || cipherBytes.length <= 0) return "";

            char[] chars = new char[2 * cipherBytes.length];
            for (int i = 0; i < cipherBytes.length; i++) {
                int b = cipherBytes[i] & 0xFF; // Ensure it's unsigned
                // The mask matters: a byte of -1 becomes 255 and yields F then F, instead of
                // shifting to an out-of-range index.
                chars[2 * i] = HEX_DIGITS[b >>> 4];
                chars[2 * i + 1] = HEX_DIGITS[b & 0x0F];
            }
            return new String(chars);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns 0 to 15 for digits and letters of either case; index only feeds the error message.
     */
    public static int hexDigitValue(char c, int index) throws Exception {
        int r = Character.digit(c, 0x10);
        if (r == -1) {
            throw new Exception("Illegal hexadecimal character "
                                               + c + " at index " + index);
        }
        return r;
    }

    /**
     * With NoPadding, data must be a multiple of 16 bytes and no padding is stripped from the
     * result. The key must be 16, 24 or 32 bytes and the iv 16 bytes; otherwise the error is
     * printed and null returned.
     */
    public static byte[] aesDecrypt(byte[] data,byte[] key,byte[] iv) {
        try {
            Cipher decipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            decipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            return decipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
