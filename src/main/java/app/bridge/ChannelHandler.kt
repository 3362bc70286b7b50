/*
 * Routes many unrelated callback interfaces through one class: each instance is built with an
 * integer kind and a target object, and the overrides that switch on kind cast the target to the
 * type that branch needs and run that branch's logic. Image-reader callbacks hand the latest image
 * to a node or session, or count and forward the reader. Future adapters store completers on their
 * targets and return tag strings. Channel replies unpack flags or error lists, and method calls
 * serve the pilot access channel and the activity's microphone permission flow.
 */
package app.bridge

import C.e_2
import C.p_2
import C.u_2
import C.w_2

import D.B0_2
import D.O0_2
import D.X_2
import D.r0_2
import D.s0_2

import U.J_2
import U.P_2
import U.W_2

import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

import com.google.common.util.concurrent.ListenableFuture

import com.trinity.auto.trinity_auto.MainActivity

import i.C_2
import i.G_2
import i.S_2

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.Cipher

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import pilot.PilotAccessChannel

import r.M_2

import x.A0_2
import x.a0_2
import x.j0_2
import x.t0_2

// Each instance serves one callback, selected by [kind]; [target] holds what that callback works on.
class ChannelHandler :
    r0_2,
    CallbackToFutureAdapter.Resolver<Any?>,
    I.a_2,
    g.a_2,
    A0_2,
    u1.n_2,
    m2.b,
    u1.c_2,
    u1.b {

    /**
     * Picks the branch run by every method that switches on it; a value with no matching case goes
     * to that method's else branch.
     */
    val kind: Int
    /**
     * Not type-checked here; a target that does not match the kind fails with ClassCastException
     * only when the callback runs.
     */
    val target: Any?

    constructor(owner: W_2, output: O0_2) {
        kind = 10
        target = output
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 0 delivers the image to a node, kind 18 to a session, and every other kind counts and
     * forwards the reader itself.
     */
    override fun a(reader: s0_2) {
        when (kind) {
            0 -> {
                val node = target as p_2
                try {
                    // acquireLatestImage can throw IllegalStateException, which the catch below
                    // turns into a failure for the current request.
                    val image = reader.acquireLatestImage()
                    val request = node.a_3 as w_2?
                    x2.h_2.k(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = ${request?.a}, image.isNull = ${image == null}",
                    )
                    // A null image with no current request is dropped; with a request, it fails
                    // with code 2 under that request's id.
                    if (image != null) {
                        node.c(image)
                    } else {
                        val current = node.a_3 as w_2?
                        if (current != null) {
                            node.e(e_2(current.a, a0_2(2, "Failed to acquire latest image", null)))
                        }
                    }
                } catch (e: IllegalStateException) {
                    // Same failure as the null-image path, but with the exception kept as the
                    // cause.
                    val current = node.a_3 as w_2?
                    if (current != null) {
                        node.e(e_2(current.a, a0_2(2, "Failed to acquire latest image", e)))
                    }
                }
            }

            18 -> {
                val session = target as S_2
                try {
                    // Unlike kind 0, a null image is ignored and a failure only logs, and only
                    // when x2.h_2.u() is true.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        session.c.d(image)
                    }
                } catch (e: IllegalStateException) {
                    if (x2.h_2.u()) {
                        Log.e("CXCP", "Failed to acquire latest image")
                    }
                }
            }

            else -> {
                val processor = target as j0_2
                // The increment happens under processor.h and before processor.d(reader), so code
                // holding that lock sees the new count before the reader is handled.
                synchronized(processor.h) {
                    processor.j++
                }
                processor.d(reader)
            }
        }
    }

    /**
     * A result that is not a ListenableFuture throws ClassCastException here.
     */
    override fun apply(input: Any?): ListenableFuture<*> {
        return (target as A2.q_2).d(input) as ListenableFuture<*>
    }

    /**
     * Ignores cookie and always returns the target.
     */
    override fun b(cookie: o2.b): Any {
        return target as o2.c_2
    }

    override fun c(state: x.l_2) {
        (target as J_2).u = state
    }

    /**
     * Kind 22 reads a handled flag, kind 26 logs removal failures, kind 28 reports
     * AspectRatioStrategy creation errors, and any other kind reports Camera creation errors.
     */
    override fun d(output: Any?) {
        when (kind) {
            22 -> {
                // The target is another handler whose own target receives the flag.
                val callback = target as ChannelHandler
                // Defaults to false, so a null reply or malformed JSON is passed on as unhandled,
                // for example null output leads to d(false).
                var handled = false
                if (output != null) {
                    try {
                        handled = (output as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (callback.target as X_2).d(handled)
            }

            26 -> {
                val identifier = (target as z1.u_2).h
                if (output is List<*>) {
                    // Lists of size 1 or less, such as [null], take no action; longer lists are
                    // read as code, message and details at indices 0 to 2.
                    if (output.size > 1) {
                        val code = output[0] as String
                        val message = output[1] as String
                        val details = output[2] as String?
                        Result.failure<Unit>(z1.l_2(code, message, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier",
                        )
                    }
                } else {
                    // A reply that is not a list is treated as a lost channel connection.
                    Result.failure<Unit>(
                        z1.l_2(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier",
                    )
                }
            }

            28 -> {
                val owner = (target as z1.r_2).i
                if (output is List<*>) {
                    // Same layout as kind 26: code, message and details at indices 0 to 2.
                    if (output.size > 1) {
                        val code = output[0] as String
                        val message = output[1] as String
                        val details = output[2] as String?
                        M_2.k(z1.l_2(code, message, details), "AspectRatioStrategy", owner)
                    }
                } else {
                    // A reply that is not a list becomes a channel-error with empty details.
                    M_2.h(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
                        "",
                        "AspectRatioStrategy",
                        owner,
                    )
                }
            }

            else -> {
                val owner = (target as z1.r_2).i
                if (output is List<*>) {
                    if (output.size > 1) {
                        val code = output[0] as String
                        val message = output[1] as String
                        val details = output[2] as String?
                        M_2.k(z1.l_2(code, message, details), "Camera", owner)
                    }
                } else {
                    M_2.h(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
                        "",
                        "Camera",
                        owner,
                    )
                }
            }
        }
    }

    fun e() {
        when (kind) {
            3 -> {
                val wrapper = target as J.i_2
                synchronized(wrapper.b) {
                    // A missing pending listener only logs; c() still runs, under the same lock.
                    if (wrapper.d == null) {
                        x2.h_2.N("ScreenFlashWrapper", "apply: pendingListener is null!")
                    }
                    wrapper.c()
                }
            }

            else -> (target as CompletableDeferred<Unit>).complete(Unit)
        }
    }

    /**
     * Kind 14 serves the pilot access channel and any other kind the activity's microphone
     * methods; unknown method names get result.b().
     */
    override fun f(call: u1.m_2, result: d1.i_2) {
        when (kind) {
            14 -> {
                val accessChannel = target as PilotAccessChannel
                // Every exception in this branch, including failed require and check calls, ends
                // as the same PILOT_ACCESS error with no detail.
                try {
                    when (call.a as? String) {
                        "version" -> {
                            val info = accessChannel.packageInfo()
                            // certificate is null unless exactly one signing hash is returned,
                            // since singleOrNull gives null for none or several.
                            result.d(
                                mapOf(
                                    "package" to accessChannel.activity.packageName,
                                    "versionCode" to PilotAccessChannel.versionCodeOf(info),
                                    "versionName" to info.versionName,
                                    "certificate" to PilotAccessChannel.signingCertificateHashes(info).singleOrNull(),
                                ),
                            )
                        }

                        "loadAccess" -> result.d(accessChannel.access())
                        "saveAccess" -> {
                            val code = call.a<String>("code").orEmpty()
                            // Only a Boolean true counts as consent; a missing value or the string
                            // "true" makes the require below fail.
                            val photoConsent = call.a<Any?>("consent") == true
                            // The code must be 32 to 128 letters, digits, underscores or hyphens;
                            // a 31-character code throws and yields the PILOT_ACCESS error.
                            require("[A-Za-z0-9_-]{32,128}".toRegex().matches(code) && photoConsent)
                            accessChannel.saveAccess(code)
                            result.d(null)
                        }

                        "loadPhotoConsent" -> result.d(accessChannel.access()["consent"] == true)
                        "saveCommercialAccess" -> {
                            // Arguments that are not a map end in the generic error.
                            val payload = call.b as? Map<*, *> ?: error("Invalid access")
                            val allowed = setOf(
                                "device",
                                "fingerprint_hash",
                                "license_key",
                                "activation_uuid",
                                "consent",
                                "local_token",
                            )
                            // Any key outside the allowed set rejects the whole payload; absent
                            // keys are accepted.
                            require(payload.keys.all { it in allowed })
                            val raw = JSONObject(payload).toString().encodeToByteArray()
                            // The serialized JSON may be at most 4096 bytes.
                            require(raw.size <= 4096)
                            // Init without an IV lets the GCM provider generate a random one for
                            // each call; it is saved with the output.
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            cipher.init(Cipher.ENCRYPT_MODE, PilotAccessChannel.commercialKey())
                            // The associated data is authenticated but not stored, so decryption
                            // must supply the same bytes.
                            cipher.updateAAD("example_app_commercial_v1".encodeToByteArray())
                            try {
                                val ciphertext = cipher.doFinal(raw)
                                // The stored value is Base64, without line breaks, of the IV
                                // followed by the ciphertext and its GCM tag.
                                val stored = accessChannel.prefs.edit()
                                    .putString(
                                        "commercial",
                                        Base64.encodeToString(
                                            cipher.iv + ciphertext,
                                            Base64.NO_WRAP,
                                        ),
                                    ).commit()
                                // commit is synchronous; a false result throws, so no success
                                // reply is sent for an unsaved record.
                                check(stored)
                            } finally {
                                // The plaintext bytes are zeroed whether encryption and storing
                                // succeed or throw.
                                raw.fill(0)
                            }
                            result.d(null)
                        }

                        "loadCommercialAccess" ->
                            result.d(accessChannel.commercialAccess())

                        "loadUpdateAccess" -> {
                            // Prefers a non-empty stored update record; otherwise it builds one
                            // from the access record when both code and device are strings, saves
                            // it and reads it back, so the reply matches storage. If either is
                            // missing, the reply is an empty map.
                            val access = accessChannel.updateAccess()
                                .takeIf(Map<*, *>::isNotEmpty)
                                ?: accessChannel.access().let { record ->
                                    val code = record["code"] as? String
                                    val device = record["device"] as? String
                                    if (code == null || device == null) {
                                        emptyMap<String, Any?>()
                                    } else {
                                        accessChannel.saveUpdateAccess(code, device)
                                        accessChannel.updateAccess()
                                    }
                                }
                            result.d(access)
                        }

                        "saveUpdateAccess" -> {
                            val code = call.a<String>("code").orEmpty()
                            require("[A-Za-z0-9_-]{32,128}".toRegex().matches(code))
                            // Device id comes from the update record, then the access record, and
                            // else a new random UUID.
                            val device = (accessChannel.updateAccess()["device"] as? String)
                                ?: (accessChannel.access()["device"] as? String)
                                ?: UUID.randomUUID().toString()
                            accessChannel.saveUpdateAccess(code, device)
                            result.d(null)
                        }

                        "installUpdate" -> {
                            // Missing arguments become empty strings or 0; nothing is checked
                            // here.
                            val values = mapOf(
                                "path" to (call.a<String>("path").orEmpty()),
                                "sha256" to (call.a<String>("sha256").orEmpty()),
                                "bytes" to (call.a<Number>("bytes")?.toLong() ?: 0L),
                                "versionCode" to (call.a<Number>("versionCode")?.toLong() ?: 0L),
                            )
                            // Runs on a new thread with result passed along; no reply is sent
                            // here, and exceptions on that thread are not caught by the handler
                            // below.
                            Thread(D.a_2(accessChannel, values, result, 15)).start()
                        }

                        else -> result.b()
                    }
                } catch (_: Exception) {
                    result.a("PILOT_ACCESS", "Accès pilote sécurisé indisponible.", null)
                }
            }

            else -> {
                val activity = target as MainActivity
                when (call.a) {
                    "openMicrophoneSettings" -> {
                        try {
                            // Opens this app's page in the system settings; if starting it throws,
                            // the caller gets a SETTINGS error.
                            activity.startActivity(
                                Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + activity.packageName),
                                ),
                            )
                            result.d(null)
                        } catch (e: Exception) {
                            result.a("SETTINGS", "Ouvrez les autorisations dans les réglages Android.", null)
                        }
                    }

                    "requestMicrophone" -> {
                        // An already granted permission replies without prompting.
                        if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PERMISSION_GRANTED) {
                            result.d("granted")
                            return
                        }
                        // Only one prompt may be open; a second request gets BUSY instead of
                        // replacing the stored result.
                        if (activity.pendingMicrophoneResult != null) {
                            result.a("BUSY", "Une demande microphone est déjà ouverte.", null)
                            return
                        }
                        // Stored on the activity before the request, and cleared again if the
                        // request throws, so a failed attempt does not make later calls get BUSY.
                        activity.pendingMicrophoneResult = result
                        try {
                            activity.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 7301)
                        } catch (e: Exception) {
                            activity.pendingMicrophoneResult = null
                            result.a("PERMISSION", "Impossible de demander le microphone.", null)
                        }
                    }

                    "microphoneGranted" ->
                        result.d(activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PERMISSION_GRANTED)

                    else -> result.b()
                }
            }
        }
    }

    /**
     * Reads the identifier at index 0 of the message list and replies with [null] on success or a
     * three-item error list.
     */
    override fun g(fragment: Any?, reply: j1.A_2) {
        val api = target as z1.c_2
        val identifier = (fragment as List<Any?>)[0] as Long
        // Catches Throwable, so errors as well as exceptions are returned to the caller as a
        // reply.
        val wrapped: List<Any?> = try {
            api.a.c.a(identifier, z1.b(api))
            listOf(null)
        } catch (e: Throwable) {
            // Typed errors keep their code, message and details; any other throwable becomes its
            // class name, its text, and its cause plus stack trace.
            if (e is z1.l_2) {
                listOf(e.h, e.i, e.j)
            } else {
                listOf(
                    e.javaClass.simpleName,
                    e.toString(),
                    "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}",
                )
            }
        }
        reply.d(wrapped)
    }

    /**
     * Each kind stores or wires the completer on its target and returns a tag string that
     * CallbackToFutureAdapter uses to describe the future.
     */
    override fun attachCompleter(completer: Completer<Any?>): Any {
        when (kind) {
            1 -> {
                val repository = target as D.S_2
                // Stored under the repository lock, the same lock the shutdown branch below holds
                // while creating this future.
                synchronized(repository.a) {
                    repository.e = completer
                }
                return "CameraRepository-deinit"
            }

            2 -> {
                val source = target as B1.t_2
                // The tag includes uptime so separate fetches differ, for example "...
                // [fetch@12345]".
                a.a_2.u().execute(u_2(source, completer, 14))
                return "$source [fetch@${SystemClock.uptimeMillis()}]"
            }

            4 -> {
                val future = target as N.o_2
                future.o = completer
                return "SettableFuture hashCode: " + future.hashCode()
            }

            5 -> {
                (target as N.q_2).s = completer
                return "SurfaceOutputImpl close future complete"
            }

            10 -> {
                val output = target as O0_2
                val hash = completer.hashCode()
                (output.b_2.m as B0_2).a.put("androidx.camera.video.VideoCapture.streamUpdate", hash)
                // The same flag is given to both the listener and the cancellation listener.
                val done = AtomicBoolean(false)
                val listener = P_2(done, completer, output)
                val cancelListener = D.a_2(done, output, listener, 8)
                val executor = a.a_2.e()
                completer.addCancellationListener(cancelListener, executor)
                output.b_2.c(listener)
                // The hash is printed in hex, so a hash of 255 gives
                // "androidx.camera.video.VideoCapture.streamUpdate[0xff]".
                return String.format(
                    "%s[0x%x]",
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    completer.hashCode(),
                )
            }

            11 -> {
                val source = target as X.e_2
                source.a.execute(X.c_2(source, completer, 0))
                return "AudioSource-release"
            }

            16 -> {
                (target as Job).invokeOnCompletion(A2.q_2(completer, 4))
                return "Job.asListenableFuture"
            }

            17 -> {
                val presence = target as G_2
                // Launched in the presence's scope, with the completer handed to the coroutine
                // body.
                presence.n.launch(block = C_2(presence, completer, null))
                return "FetchData for PipeCameraPresence0"
            }

            else -> {
                // Shutdown path: resets state, releases every camera held in the repository, and
                // completes once the deinit future finishes.
                val cameraX = target as x.w_2
                cameraX.n.f()
                if (cameraX.o.a()) {
                    val value = cameraX.o.value as t0_2
                    // Under value.a, disables b, clears c and resets d to -1 as one step.
                    synchronized(value.a) {
                        value.b.disable()
                        value.c.clear()
                        value.d = -1
                    }
                }
                val repository = cameraX.a
                val deinitFuture: ListenableFuture<*> = synchronized(repository.a) {
                    // With no cameras, an existing deinit future is reused, else I.i_2.j is used.
                    if (repository.b.isEmpty()) {
                        repository.d ?: I.i_2.j
                    } else {
                        var future = repository.d
                        // The future is created only once and kept in repository.d, so a second
                        // shutdown while cameras remain reuses it.
                        if (future == null) {
                            future = CallbackToFutureAdapter.getFuture(ChannelHandler(repository, 1))
                            repository.d = future
                        }
                        // Cameras are copied into c before release and b is cleared, so b is empty
                        // when the lock is released.
                        repository.c.addAll(repository.b.values)
                        for (camera in repository.b.values as Collection<D.G_2>) {
                            camera.release().addListener(u_2(repository, camera, 10), a.a_2.e())
                        }
                        repository.b.clear()
                        future
                    }
                }
                // The completer is wired in only after deinit, and this listener runs on
                // cameraX.d.
                deinitFuture.addListener(q2.a_2(cameraX, completer, 3), cameraX.d)
                return "CameraX shutdownInternal"
            }
        }
    }

    /**
     * Kind 8 delegates to S0.b and casts to Void?; every other kind needs a Long input, and
     * anything else throws ClassCastException.
     */
    override fun apply_2(input: Any?): Any? {
        return when (kind) {
            8 -> (target as S0.b).d(input) as Void?
            else -> (target as b0.A_2).n(input as Long)
        }
    }
}
