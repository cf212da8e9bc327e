/*
 * Encrypts strings to Base64 text and decrypts them back using AES in CFB mode with no padding, so
 * the ciphertext has as many bytes as the UTF-8 input. encrypt and decrypt convert between text
 * and bytes around runCipher, and they turn any failure into null.
 */
package org.amnezia.awg.trisoaring

import app.vpn.ErrorResult
import app.vpn.OperationResult
import app.vpn.SuccessResult
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesUtils {
// Fixed static key and IV for AES 128-bit CFB (16 bytes)
    private const val STATIC_KEY = "AES_KEY_16_BYTES"
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/CFB/NoPadding"

    @JvmStatic
    fun runCipher(encrypt: Boolean, data: ByteArray): OperationResult {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The key and the IV are both built from the UTF-8 bytes of STATIC_KEY. If that length
            // fits neither an AES key nor a 16-byte block, init throws, and the catch below turns
            // that into an ErrorResult.
            val keySpec = SecretKeySpec(STATIC_KEY.toByteArray(Charsets.UTF_8), ALGORITHM)
            val ivSpec = IvParameterSpec(STATIC_KEY.toByteArray(Charsets.UTF_8))

            cipher.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, keySpec, ivSpec)

            if (encrypt) {
                // Return Base64 encoded string
                val encryptedBytes = cipher.doFinal(data)
                Base64.getEncoder().encodeToString(encryptedBytes)
                    .let { SuccessResult(data = it) }
            } else {
                // Perform decryption
                val decryptedBytes = cipher.doFinal(data)
                // Bytes that are not valid UTF-8 are replaced during decoding instead of being
                // rejected, so decryption with a wrong key still returns SuccessResult.
                String(decryptedBytes, Charsets.UTF_8).let { SuccessResult(data = it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorResult(exception = e)
        }
    }

    fun String.encryptString(): String? = encrypt(this)

    fun String.decryptString(): String? = decrypt(this)

    fun decrypt(encoded: String): String? {
        return try {
            val bytesToDecode = Base64.getDecoder().decode(encoded)
            // Malformed Base64 throws IllegalArgumentException, which is caught below. Cipher
            // failures come back from runCipher as ErrorResult instead, and that also maps to
            // null.
            when (val result = runCipher(false, bytesToDecode)) {
                is SuccessResult -> result.data as String
                is ErrorResult -> null
            }
        } catch (e: IllegalArgumentException) {
            // Handle malformed Base64 string
            e.printStackTrace()
            null
        }
    }

    fun encrypt(source: String): String? {
        val bytesToEncrypt = source.toByteArray(Charsets.UTF_8)
        return when (val result = runCipher(true, bytesToEncrypt)) {
            is SuccessResult -> result.data as String
            is ErrorResult -> null
        }
    }
}
