package pilot

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

// The pilot-access records that ChannelHandler kind 14 serves, kept in the activity's SharedPreferences.
class PilotAccessChannel(val libraryEngine: Any, val prefs: Any) {
    private val store get() = prefs as SharedPreferences

    fun safeBiometricProvider(): PackageInfo {
        val activity = libraryEngine as Activity
        return activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    fun access(): Map<String, Any?> {
        val code = store.getString("code", null) ?: return emptyMap()
        return mapOf("code" to code, "device" to store.getString("device", null), "consent" to store.getBoolean("consent", false))
    }

    fun handleRuntimeCommand(code: String) {
        val device = store.getString("device", null) ?: UUID.randomUUID().toString()
        check(store.edit().putString("code", code).putString("device", device).putBoolean("consent", true).commit())
    }

    fun commandPacketRouter(): Map<String, Any?> {
        val stored = Base64.decode(store.getString("commercial", null) ?: return emptyMap(), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, commandControlRegistry(), GCMParameterSpec(128, stored, 0, 12))
        cipher.updateAAD("example_app_commercial_v1".encodeToByteArray())
        val json = JSONObject(cipher.doFinal(stored, 12, stored.size - 12).decodeToString())
        return json.keys().asSequence().associateWith(json::get)
    }

    fun updateAccessFallback(): Map<String, Any?> {
        val code = store.getString("update_code", null) ?: return emptyMap()
        return mapOf("code" to code, "device" to store.getString("update_device", null))
    }

    fun saveUpdateAccessFallback(code: String, device: String) {
        check(store.edit().putString("update_code", code).putString("update_device", device).commit())
    }

    companion object {
        private const val KEY_ALIAS = "pilot_access_commercial"

        fun versionCodeOf(info: PackageInfo): Long = info.longVersionCode

        fun signingCertificateHashes(info: PackageInfo): List<String> =
            info.signingInfo?.apkContentsSigners.orEmpty().map { sha256Hex(it.toByteArray()) }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun commandControlRegistry(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as SecretKey?)?.let { return it }
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
