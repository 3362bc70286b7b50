/*
 * Checks a downloaded update file and hands it to the system package installer, or removes a video
 * stream update listener once, depending on kind. For kind 15, the file must pass every check
 * before a session is opened: it must be a regular file, its size and SHA-256 must match the
 * request, and its version code must be newer than the installed one. The file is then copied into
 * a full-install session, and the session is committed with a broadcast for the install status.
 * Any exception along the way gives one PILOT_ACCESS error. The success and the error are both
 * posted to the main looper.
 */
package D

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import pilot.PilotAccessChannel

// Each instance runs one task, selected by [kind]: 15 installs an update, 8 cancels a stream update listener.
class a_2(val a: Any?, val b: Any?, val c: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            15 -> {
                val accessChannel = a as PilotAccessChannel
                val values = b as Map<*, *>
                val result = c as d1.i_2
                // Both answers go through this main-looper handler, so the result is delivered on
                // the main thread whichever thread runs this task.
                val main = Handler(Looper.getMainLooper())
                try {
                    val file = File(values["path"] as String)
                    // A failed require throws IllegalArgumentException, which the catch below
                    // turns into the PILOT_ACCESS error, so no session is opened.
                    require(file.isFile && file.length() == values["bytes"])
                    // Hex is compared without regard to case, so an upper-case digest from the
                    // caller matches the lower-case one that sha256Hex makes.
                    require(PilotAccessChannel.sha256Hex(file.readBytes()).equals(values["sha256"] as String, true))
                    val installed = PilotAccessChannel.versionCodeOf(accessChannel.packageInfo())
                    // Only a strictly higher version code passes: with version 3 installed, a
                    // request for 3 is refused and a request for 4 is accepted.
                    require(values["versionCode"] as Long > installed)
                    val activity = accessChannel.activity
                    val installer = activity.packageManager.packageInstaller
                    // The session id is reused below as the PendingIntent request code, which
                    // keeps each session's status intent distinct.
                    val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                    installer.openSession(id).use { session ->
                        session.openWrite("update.apk", 0, file.length()).use { output ->
                            file.inputStream().use { it.copyTo(output) }
                            // Flushes the written bytes to storage before the output closes and
                            // the session is committed.
                            session.fsync(output)
                        }
                        // setPackage makes the status broadcast explicit, so it reaches this app
                        // alone.
                        val status = Intent(activity.packageName + ".INSTALL_STATUS").setPackage(activity.packageName)
                        // FLAG_MUTABLE lets the installer add its status extras to the intent it
                        // broadcasts. The commit only starts the install, and the outcome arrives
                        // later in that broadcast.
                        session.commit(PendingIntent.getBroadcast(activity, id, status, PendingIntent.FLAG_MUTABLE).intentSender)
                    }
                    // Success means the session was committed, not that the update is installed.
                    main.post { result.d(null) }
                } catch (_: Exception) {
                    // Every failure shares this one code and message, whether a key is missing, a
                    // cast fails, the hash differs or a session call throws.
                    main.post { result.a("PILOT_ACCESS", "Accès pilote sécurisé indisponible.", null) }
                }
            }

            8 -> {
                // Only the first run that flips the flag removes the listener, so running this
                // task again does nothing.
                if ((a as AtomicBoolean).compareAndSet(false, true)) {
                    (b as O0_2).b_2.d(c as U.P_2)
                }
            }
        }
    }
}
