/*
 * Verifies a purchase's signed data against its signature with the public key constant. Any
 * failure to decode the inputs or to check the signature counts as invalid.
 */
package com.calleno.lightbanner

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature with the app's public key (base64, X.509). The project holds no
 * key, so every purchase is refused.
 */
object PurchaseSecurity {
    private const val BASE64_PUBLIC_KEY = ""

    /**
     * JvmStatic lets Java callers call PurchaseSecurity.verifyPurchase without going through
     * INSTANCE.
     */
    @JvmStatic
    fun verifyPurchase(signedData: String, signature: String): Boolean =
        verify(BASE64_PUBLIC_KEY, signedData, signature)

    /** True only when signature is the SHA1withRSA signature of signedData under the given key. */
    internal fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty inputs are refused before any decoding is tried.
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) return false
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // The signed text is hashed as its UTF-8 bytes, which is Kotlin's default for
                // toByteArray.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }
}
