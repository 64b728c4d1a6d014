package com.dalrevo.companion.settings

import android.content.Context
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/**
 * Encrypts the secrets the app stores (Tink AES-256-GCM). The key is kept in the app's shared
 * preferences, itself encrypted by the Android Keystore where the device has one. Tink's AEAD
 * configuration must be registered first (Application.onCreate).
 */
class CryptographyService(context: Context) {

    private val aead: Aead = AndroidKeysetManager.Builder()
        .withSharedPref(context, KEYSET_NAME, PREFERENCES_FILE)
        .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
        .withMasterKeyUri(MASTER_KEY_URI)
        .build()
        .keysetHandle
        .getPrimitive(RegistryConfiguration.get(), Aead::class.java)

    fun encrypt(text: String): ByteArray = aead.encrypt(text.encodeToByteArray(), ASSOCIATED_DATA)

    fun decryptToString(bytes: ByteArray): String = aead.decrypt(bytes, ASSOCIATED_DATA).decodeToString()

    private companion object {
        const val KEYSET_NAME = "credentials_keyset"
        const val PREFERENCES_FILE = "credentials_keys"
        const val MASTER_KEY_URI = "android-keystore://credentials_master_key"
        val ASSOCIATED_DATA = "ugcs_credentials".encodeToByteArray()
    }
}
