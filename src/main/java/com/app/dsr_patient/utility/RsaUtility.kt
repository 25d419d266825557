/*
 * Turns a short string into base64 RSA ciphertext using a public key that arrives as base64 text.
 */
package com.app.dsr_patient.utility

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaUtility {
  // Encrypts with a base64 X.509 RSA public key (PKCS#1 padding) and gives base64.
  fun encrypt(text: String, key: String?): String {
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, publicKey)
    // PKCS#1 padding caps the input at the key's byte length minus 11, so a 2048-bit key takes at
    // most 245 bytes.
    return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
  }
}
