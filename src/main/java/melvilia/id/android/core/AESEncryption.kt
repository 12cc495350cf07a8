package melvilia.id.android.core

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts passwords before they are sent; the servers decrypt them with the same key. The key is
 * the UTF-8 text of the system property melvilia.aes.key (default "MelviliaAESKey16"), 16, 24 or
 * 32 bytes long; its first 16 bytes are also the IV.
 */
object AESEncryption {
    private const val DEFAULT_KEY = "MelviliaAESKey16"

    /** AES/CBC/PKCS5Padding of the UTF-8 text, as standard Base64 on one line. */
    fun encrypt(plain: String): String {
        val key = (System.getProperty("melvilia.aes.key") ?: DEFAULT_KEY).toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key.copyOf(16)))
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
