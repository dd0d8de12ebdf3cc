/*
 * Keeps one EC signing key under a fixed alias in AndroidKeyStore. publicKey() creates the key on
 * first use and exports its encoded public key, and sign() uses the private key, so publicKey()
 * has to run before the first sign(). nonce() supplies random values, and drop() deletes the entry
 * so that the next publicKey() makes a fresh pair.
 */
package com.garritec.room

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * 자스닥 기기 키 — AndroidKeyStore 안의 EC(secp256r1) 키 쌍.
 */
object JasKey {

    private const val ALIAS = "glim-jasynq-device"

    /**
     * Each call opens a new handle; load(null) is required before AndroidKeyStore can be queried.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** X.509 SubjectPublicKeyInfo를 base64로. 키가 없으면 먼저 만든다. */
    fun publicKey(): String {
        val ks = store()
        if (!ks.containsAlias(ALIAS)) {
            val gen = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            // The key is restricted to signing with SHA-256, which matches SHA256withECDSA in
            // sign().
            gen.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build())
            gen.generateKeyPair()
        }
        // The public key is read from the certificate the keystore attaches to the generated pair.
        val cert = ks.getCertificate(ALIAS)
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    /** SHA256withECDSA, 출력은 DER을 base64로. */
    fun sign(message: String): String {
        // If the alias is missing, getKey yields null and the cast throws.
        val key = store().getKey(ALIAS, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        sig.update(message.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /** 18바이트 난수 — base64url, 패딩 없음. */
    fun nonce(): String {
        // 18 bytes encode to exactly 24 base64 characters, so padding would never appear anyway.
        val bytes = ByteArray(18)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /** 키를 지운다. 실패는 무시한다. */
    fun drop() {
        try {
            // A missing alias or any keystore error is swallowed, so drop() never throws.
            store().deleteEntry(ALIAS)
        } catch (e: Exception) {
        }
    }
}
