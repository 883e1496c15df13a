/*
 * Checks a downloaded bundle file in two stages. First, its SHA-256 digest must equal a
 * caller-supplied hex string. Second, a SHA256withRSA signature over the file's bytes must verify
 * against the public key embedded as a Base64 SPKI constant. sha256Hex streams the file in 64 KiB
 * chunks and handles the first stage, and the signature stage reads the file again from the start.
 * Bad input and crypto failures return false, but an I/O error during hashing propagates to the
 * caller.
 */
package com.misano

import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies downloaded bundles: SHA-256 + RSA SHA256withRSA detached signature (Base64).
 * Public key: SPKI DER (X.509 SubjectPublicKeyInfo), Base64-encoded.
 */
object OtaBundleVerifier {
    private const val PUBLIC_KEY_SPKI_BASE64 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0R55/Ufi+DlNzWHg9+jE" +
            "1l2bXGiekYZPq/zouwumOtsQ4jDSho2INYIPKAaeI1tp7mBlxw9lLGksTp7o5EyU" +
            "uFGrkyrF+wjJPg2+QByXwQTi/Sb4vQQ3bF+vS55/AozkBEwWnCdMmEffwRZGdh2x" +
            "HjKXL6Aa5v7d9eSJSrkuB+frEa0w0Uf44OJBYWkYpwUYTk5ID6Wko88V4QHQag7Z" +
            "IXqRTEVJg/BmYpkDJJidyQHwUn7qiNLLaydi+tOTIjQWBXVj/vpwfEUyuXtu/FD3" +
            "BMLui/zylAiUIb/d4rH+Muy9WmZNzPIwL3S1C3ly4GScdAOTxsVlGSbqJif9e/S+" +
            "uwIDAQAB"

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        val hash = digest.digest()
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters; for
        // example, byte 0x0A becomes "0a".
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * @return true when SHA-256 matches and the RSA signature verifies with the embedded public key.
     */
    fun verify(file: File, expectedSha256Hex: String, signatureBase64: String): Boolean {
        val expected = expectedSha256Hex.trim().lowercase()
        // Anything other than exactly 64 hex digits after trimming and lowercasing is rejected, so
        // uppercase input still passes.
        if (expected.length != 64 || !expected.all { it in "0123456789abcdef" }) return false
        val sig = try {
            Base64.decode(signatureBase64.trim(), Base64.DEFAULT)
        } catch (_: Exception) {
            // Malformed Base64 makes decode throw, and that exception is turned into false here.
            return false
        }
        if (sig.isEmpty()) return false
        val actual = sha256Hex(file).lowercase()
        // The hash comparison comes first, so the signature check runs only on a file whose digest
        // already matches.
        if (actual != expected) return false

        return try {
            val spki = Base64.decode(PUBLIC_KEY_SPKI_BASE64, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(spki)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            // The signature is checked over the file's raw bytes, not over the hex digest.
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    signature.update(buf, 0, n)
                }
            }
            signature.verify(sig)
        } catch (_: Exception) {
            false
        }
    }
}
