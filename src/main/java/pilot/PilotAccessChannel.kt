/*
 * Keeps the pilot access records in SharedPreferences: an access code with a device id and a
 * consent flag, a separate update code and device, and a commercial record. The commercial record
 * is JSON encrypted with AES-GCM under a key held in AndroidKeyStore. The companion reads the
 * app's version code and signer hashes from PackageInfo, hashes bytes to hex, and creates or
 * fetches the store key. Writes use commit and check its result, so a failed write throws instead
 * of going unnoticed.
 */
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
class PilotAccessChannel(val activity: Activity, val prefs: SharedPreferences) {
    /**
     * GET_SIGNING_CERTIFICATES fills signingInfo, which signingCertificateHashes reads.
     */
    fun packageInfo(): PackageInfo {
        return activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    fun access(): Map<String, Any?> {
        // Without a stored code the result is empty, even when a device id or consent is stored.
        val code = prefs.getString("code", null) ?: return emptyMap()
        return mapOf("code" to code, "device" to prefs.getString("device", null), "consent" to prefs.getBoolean("consent", false))
    }

    fun saveAccess(code: String) {
        // The device id is made once, as a random UUID on the first save, and every later save
        // reuses it.
        val device = prefs.getString("device", null) ?: UUID.randomUUID().toString()
        // Every save sets consent to true. A commit that returns false makes check throw
        // IllegalStateException.
        check(prefs.edit().putString("code", code).putString("device", device).putBoolean("consent", true).commit())
    }

    fun commercialAccess(): Map<String, Any?> {
        // The stored value is Base64 without line breaks of a 12-byte IV followed by ciphertext
        // and a 128-bit tag. A 20-byte JSON text takes 12 + 20 + 16 = 48 bytes.
        val stored = Base64.decode(prefs.getString("commercial", null) ?: return emptyMap(), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, commercialKey(), GCMParameterSpec(128, stored, 0, 12))
        // The associated data must equal what was used at encryption, otherwise doFinal throws
        // AEADBadTagException and nothing is returned.
        cipher.updateAAD("example_app_commercial_v1".encodeToByteArray())
        val json = JSONObject(cipher.doFinal(stored, 12, stored.size - 12).decodeToString())
        // Each JSON key maps to the value that org.json parsed for it, so nested objects arrive as
        // JSONObject or JSONArray.
        return json.keys().asSequence().associateWith(json::get)
    }

    fun updateAccess(): Map<String, Any?> {
        val code = prefs.getString("update_code", null) ?: return emptyMap()
        // The update device may be null when only a code was stored.
        return mapOf("code" to code, "device" to prefs.getString("update_device", null))
    }

    fun saveUpdateAccess(code: String, device: String) {
        check(prefs.edit().putString("update_code", code).putString("update_device", device).commit())
    }

    companion object {
        private const val KEY_ALIAS = "pilot_access_commercial"

        /**
         * longVersionCode carries versionCodeMajor in its upper 32 bits, followed by versionCode.
         */
        fun versionCodeOf(info: PackageInfo): Long = info.longVersionCode

        /**
         * A null signingInfo gives an empty list. Each signer certificate's encoded bytes are
         * hashed; the bytes 1, 2, 3 give the test's sha256Of123.
         */
        fun signingCertificateHashes(info: PackageInfo): List<String> =
            info.signingInfo?.apkContentsSigners.orEmpty().map { sha256Hex(it.toByteArray()) }

        /**
         * Two lower-case hex digits per byte, so a SHA-256 digest gives 64 characters.
         */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Returns the key already under KEY_ALIAS, or else generates a 256-bit AES key limited to
         * GCM without padding. Losing that key makes the stored commercial record unreadable.
         */
        fun commercialKey(): SecretKey {
            // load(null) must come before the AndroidKeyStore can be read.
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
