/*
 * Creates the activity's two method channels when it starts. The pilot channel's handler is kind
 * 14 over a PilotAccessChannel backed by the private "pilot_access" preferences. The microphone
 * channel's handler wraps the activity itself. A microphone permission request parks its result in
 * pendingMicrophoneResult until the permission callback answers it.
 */
package com.trinity.auto.trinity_auto

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import app.bridge.ChannelHandler
import pilot.PilotAccessChannel

// The app's start: registers the pilot-access and microphone method channels.
class MainActivity : Activity() {
    /**
     * Holds at most one unanswered microphone request; it stays set until the permission callback
     * clears it.
     */
    var pendingMicrophoneResult: d1.i_2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pilot = PilotAccessChannel(this, getSharedPreferences("pilot_access", MODE_PRIVATE))
        u1.o_2(PILOT_ACCESS_CHANNEL).e(ChannelHandler(pilot, 14))
        // Any kind other than 14 serves the microphone methods.
        u1.o_2(MICROPHONE_CHANNEL).e(ChannelHandler(this, 6))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 7301 is the request code that the microphone request uses; results for other codes are
        // ignored.
        if (requestCode != 7301) return
        val result = pendingMicrophoneResult ?: return
        // Cleared before answering, so the result is answered only once and a later request can
        // start.
        pendingMicrophoneResult = null
        // An empty grantResults, as when the dialog is dismissed, counts as "denied".
        result.d(if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
    }

    companion object {
        const val PILOT_ACCESS_CHANNEL = "app/pilot_access"
        const val MICROPHONE_CHANNEL = "app/microphone"
    }
}
