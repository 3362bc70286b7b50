/*
 * Robolectric tests that start MainActivity and drive its two method channels the way the Dart
 * side does. Each call goes straight to the handler registered for that channel, and the answer is
 * read back from the stub result: [value] on success, [code, message, details] on error, [] when
 * not implemented. The tests cover the version report, the stored access records, the encrypted
 * commercial record, update access, update installation and the microphone permission flow.
 */
package app.bridge

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.trinity.auto.trinity_auto.MainActivity
import java.io.File
import java.security.Security
import java.util.UUID
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Each test starts MainActivity and calls the handler that it registered, as the Dart side does.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * 32 characters are accepted as a pilot code, while "short" is refused.
     */
    private val code = "A".repeat(32)
    /**
     * SHA-256 of the bytes 1, 2, 3, used both as the test certificate and as the test update file.
     */
    private val sha256Of123 = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"

    private fun send(channel: String, method: String, arguments: Any? = null): d1.i_2 {
        val result = d1.i_2()
        // The handler is called synchronously; an answer posted for later leaves result.answer
        // null for now.
        u1.o_2.handlers.getValue(channel).f(u1.m_2(method, arguments), result)
        return result
    }

    private fun pilot(method: String, arguments: Any? = null) =
        send(MainActivity.PILOT_ACCESS_CHANNEL, method, arguments).answer

    private fun microphone(method: String) = send(MainActivity.MICROPHONE_CHANNEL, method).answer

    @Before
    fun start() {
        // setup() runs onCreate, which registers both channel handlers.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startRegistersBothChannels() {
        val pilotHandler = u1.o_2.handlers.getValue(MainActivity.PILOT_ACCESS_CHANNEL) as ChannelHandler
        // The pilot channel must be served by kind 14.
        assertEquals(14, pilotHandler.kind)
        assertSame(activity, (u1.o_2.handlers.getValue(MainActivity.MICROPHONE_CHANNEL) as ChannelHandler).target)
    }

    @Test
    fun version() {
        // Injects one signer whose bytes are 1, 2, 3, so the reported certificate hash is
        // sha256Of123.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        val expected = mapOf(
            "package" to "com.trinity.auto.trinity_auto",
            "versionCode" to 3L,
            "versionName" to "1.2.0",
            "certificate" to sha256Of123,
        )
        assertEquals(listOf(expected), pilot("version"))
    }

    @Test
    fun saveAndLoadAccess() {
        // A save without consent true is refused, and so is a short code; neither stores anything,
        // as the two loads that follow show.
        assertEquals("PILOT_ACCESS", pilot("saveAccess", mapOf("code" to code))!![0])
        assertEquals("PILOT_ACCESS", pilot("saveAccess", mapOf("code" to "short", "consent" to true))!![0])
        assertEquals(listOf(emptyMap<String, Any?>()), pilot("loadAccess"))
        assertEquals(listOf(false), pilot("loadPhotoConsent"))

        // A valid save answers [null] and stores a device id that must parse as a UUID.
        assertEquals(listOf(null), pilot("saveAccess", mapOf("code" to code, "consent" to true)))
        val access = pilot("loadAccess")!![0] as Map<*, *>
        assertEquals(code, access["code"])
        assertEquals(true, access["consent"])
        UUID.fromString(access["device"] as String)
        assertEquals(listOf(true), pilot("loadPhotoConsent"))
    }

    @Test
    fun saveAndLoadCommercialAccess() {
        // Robolectric has no AndroidKeyStore provider, so the stub provider is installed before
        // the key is made.
        Security.addProvider(AndroidKeyStoreProvider())
        val payload = mapOf("license_key" to "KEY-123", "consent" to true)
        assertEquals(listOf(null), pilot("saveCommercialAccess", payload))
        val stored = activity.getSharedPreferences("pilot_access", 0).getString("commercial", null)!!
        // ISO_8859_1 maps each byte to one character, so this searches the raw stored bytes for
        // the plaintext licence key.
        assertFalse(String(Base64.decode(stored, Base64.NO_WRAP), Charsets.ISO_8859_1).contains("KEY-123"))
        assertEquals(listOf(payload), pilot("loadCommercialAccess"))

        // An unknown key and an oversized value are both refused, and the earlier payload stays
        // readable.
        assertEquals("PILOT_ACCESS", pilot("saveCommercialAccess", mapOf("license_key" to "K", "other" to 1))!![0])
        assertEquals("PILOT_ACCESS", pilot("saveCommercialAccess", mapOf("license_key" to "K".repeat(4096)))!![0])
        assertEquals(listOf(payload), pilot("loadCommercialAccess"))
    }

    @Test
    fun updateAccessFallsBackToAccess() {
        // Nothing is stored yet, so the update access is empty.
        assertEquals(listOf(emptyMap<String, Any?>()), pilot("loadUpdateAccess"))
        pilot("saveAccess", mapOf("code" to code, "consent" to true))
        val device = (pilot("loadAccess")!![0] as Map<*, *>)["device"]
        // Without an update code, the update access repeats the pilot code and device.
        assertEquals(listOf(mapOf("code" to code, "device" to device)), pilot("loadUpdateAccess"))

        val updateCode = "b".repeat(40)
        assertEquals(listOf(null), pilot("saveUpdateAccess", mapOf("code" to updateCode)))
        // Saving only an update code keeps the device from the pilot access.
        assertEquals(listOf(mapOf("code" to updateCode, "device" to device)), pilot("loadUpdateAccess"))
        assertEquals("PILOT_ACCESS", pilot("saveUpdateAccess", mapOf("code" to "bad code"))!![0])
    }

    @Test
    fun installUpdate() {
        val file = File(activity.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The three bytes match both "bytes" and "sha256", and version 4 is above the installed 3.
        val update = mapOf("path" to file.path, "sha256" to sha256Of123, "bytes" to 3, "versionCode" to 4)
        assertEquals(listOf(null), install(update))
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
        // Committing the session broadcasts the status intent, whose action is the package name
        // followed by ".INSTALL_STATUS".
        val status = shadowOf(activity.application).broadcastIntents.single()
        assertEquals("com.trinity.auto.trinity_auto.INSTALL_STATUS", status.action)

        // A wrong hash, an equal version or a wrong size each give the error and open no new
        // session, so the count stays at 1.
        assertEquals("PILOT_ACCESS", install(update + ("sha256" to "0".repeat(64)))[0])
        assertEquals("PILOT_ACCESS", install(update + ("versionCode" to 3))[0])
        assertEquals("PILOT_ACCESS", install(update + ("bytes" to 4))[0])
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
        // An unknown method answers notImplemented, an empty list.
        assertEquals(emptyList<Any?>(), pilot("uninstall"))
    }

    private fun install(update: Map<String, Any>): List<Any?> {
        val result = send(MainActivity.PILOT_ACCESS_CHANNEL, "installUpdate", update)
        // The answer is posted to the main looper from another thread, so this idles the looper
        // and retries every 10 ms, about 5 seconds in all.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            result.answer?.let { return it }
            Thread.sleep(10)
        }
        error("installUpdate did not answer")
    }

    @Test
    fun microphone() {
        // Microphone permission has not been granted yet.
        assertEquals(listOf(false), microphone("microphoneGranted"))
        // This request stays pending until the permission callback answers it.
        val first = send(MainActivity.MICROPHONE_CHANNEL, "requestMicrophone")
        assertEquals(7301, shadowOf(activity).lastRequestedPermission.requestCode)
        // A second request made while one is pending gets BUSY at once.
        assertEquals("BUSY", microphone("requestMicrophone")!![0])
        // A grant result of 0 (PERMISSION_GRANTED) answers the first request with "granted".
        activity.onRequestPermissionsResult(7301, arrayOf(RECORD_AUDIO), intArrayOf(0))
        assertEquals(listOf("granted"), first.answer)

        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        // Once the permission is held, a request answers at once without asking.
        assertEquals(listOf("granted"), microphone("requestMicrophone"))
        assertEquals(listOf(true), microphone("microphoneGranted"))

        assertEquals(listOf(null), microphone("openMicrophoneSettings"))
        // Opening settings starts the app-details screen for this package.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals(Uri.parse("package:com.trinity.auto.trinity_auto"), settings.data)
        assertTrue(microphone("other")!!.isEmpty())
    }
}
