/*
 * Robolectric tests that build ChannelHandler around stub objects and call the callback the real
 * caller would, one kind at a time. Each test then checks what the stub recorded: a completer, an
 * image, a failure, a cleared field or a future's value. The direct executor and the Unconfined
 * dispatcher make the callbacks finish before the asserts run.
 */
package app.bridge

import android.view.OrientationEventListener
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// Each test hands ChannelHandler the objects that its caller (engine, Pigeon code, CameraX) would.
@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    /**
     * Runs each task on the calling thread, so work handed to it is done when the call returns.
     */
    private val direct = a.a_2.e()

    // A completer and its future, as CallbackToFutureAdapter hands them out.
    private fun completer(): Pair<Completer<Any?>, ListenableFuture<*>> {
        lateinit var completer: Completer<Any?>
        // getFuture runs the lambda at once, so completer is assigned before the pair is returned.
        // "test" is only the future's label.
        val future = CallbackToFutureAdapter.getFuture { completer = it; "test" }
        return completer to future
    }

    @Test
    fun keyEventReply() {
        // A reply of {"handled":true} gives true, while a null reply or a reply without the key
        // gives false.
        for ((reply, handled) in listOf(JSONObject("{\"handled\":true}") to true, null to false, JSONObject("{}") to false)) {
            val responder = D.X_2()
            ChannelHandler(ChannelHandler(responder, 0), 22).d(reply)
            assertEquals(handled, responder.a)
        }
    }

    @Test
    fun pigeonReplyErrors() {
        val failures = ArrayList<z1.l_2>()
        val owner = z1.r_2 { failures.add(it.exceptionOrNull() as z1.l_2) }
        // A three-element list becomes an error carrying its code. A list holding only null gives
        // "channel-error". The kind 0 call with null adds no failure, so exactly two failures are
        // expected.
        ChannelHandler(owner, 28).d(listOf("code", "message", "details"))
        ChannelHandler(owner, 28).d(listOf(null))
        ChannelHandler(owner, 0).d(null)
        assertEquals(listOf("code", "channel-error"), failures.map { it.h })
        assertTrue(failures[1].i!!.endsWith("Camera.pigeon_newInstance'."))

        // A list reply logs nothing under PigeonProxyApiRegistrar; a reply that is not a list logs
        // once, naming identifier 5.
        ChannelHandler(z1.u_2(5), 26).d(listOf(null))
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").isEmpty())
        ChannelHandler(z1.u_2(5), 26).d("no list")
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").single().msg.endsWith("identifier: 5"))
    }

    @Test
    fun dartMadeInstance() {
        val api = z1.c_2(z1.v_2(z1.w_2()))
        val reply = j1.A_2()
        // The first call with identifier 7 answers [null] and registers an instance; reusing 7
        // answers an error list headed IllegalArgumentException.
        ChannelHandler(api, 0).g(listOf(7L), reply)
        assertEquals(listOf(null), reply.a)
        assertTrue(api.a.c.b[7L] is z1.b)
        ChannelHandler(api, 0).g(listOf(7L), reply)
        assertEquals("IllegalArgumentException", (reply.a as List<*>)[0])
    }

    @Test
    fun imageAvailable() {
        val node = C.p_2()
        val reader = D.s0_2()
        reader.a.addAll(listOf("old", "new"))
        // The stub reader returns its last image and clears the rest, so "new" arrives and "old"
        // is dropped.
        ChannelHandler(node, 0).a(reader)
        assertEquals("new", node.image)
        // With the reader empty and a_3 unset, the missing image is skipped without a failure.
        ChannelHandler(node, 0).a(reader)
        assertNull(node.failure)
        node.a_3 = C.w_2(4)
        // With a_3 set to code 4, an empty reader now reports failure 4 with the message asserted
        // below.
        ChannelHandler(node, 0).a(reader)
        assertEquals(4, node.failure!!.a)
        assertEquals("Failed to acquire latest image", node.failure!!.b.message)
        reader.b = true
        // A closed reader throws from acquireLatestImage, and that exception becomes the failure's
        // cause.
        ChannelHandler(node, 0).a(reader)
        assertTrue(node.failure!!.b.cause is IllegalStateException)

        val session = i.S_2()
        reader.b = false
        reader.a.add("frame")
        ChannelHandler(session, 18).a(reader)
        assertEquals("frame", session.c.a)

        val processor = x.j0_2()
        reader.a.add("analysed")
        // The processor counts one image in j and keeps it in a.
        ChannelHandler(processor, 1).a(reader)
        assertEquals(1, processor.j)
        assertEquals("analysed", processor.a)
    }

    @Test
    fun futureResolvers() {
        val repository = D.S_2()
        val (deinit) = completer()
        // The repository keeps the very completer that was attached, so a later release can
        // complete it.
        assertEquals("CameraRepository-deinit", ChannelHandler(repository, 1).attachCompleter(deinit))
        assertSame(deinit, repository.e)

        val (fetched, fetchedFuture) = completer()
        // The label carries " [fetch@", and the future resolves to the source's value.
        assertTrue((ChannelHandler(B1.t_2("data"), 2).attachCompleter(fetched) as String).contains(" [fetch@"))
        assertEquals("data", fetchedFuture.get(5, TimeUnit.SECONDS))

        val settable = N.o_2()
        val surface = N.q_2()
        val (completer) = completer()
        // The same completer is attached to both objects, and each keeps it.
        assertEquals("SettableFuture hashCode: ${settable.hashCode()}", ChannelHandler(settable, 4).attachCompleter(completer))
        assertEquals("SurfaceOutputImpl close future complete", ChannelHandler(surface, 5).attachCompleter(completer))
        assertSame(completer, settable.o)
        assertSame(completer, surface.s)

        val source = X.e_2(direct)
        val (released, releasedFuture) = completer()
        // On the direct executor the release runs at once, so the future is done when the call
        // returns.
        assertEquals("AudioSource-release", ChannelHandler(source, 11).attachCompleter(released))
        assertTrue(source.b && releasedFuture.isDone)

        val job = CompletableDeferred<Unit>()
        // The future stays pending until the job completes and then yields null.
        val jobFuture = CallbackToFutureAdapter.getFuture(ChannelHandler(job, 16))
        assertFalse(jobFuture.isDone)
        job.complete(Unit)
        assertNull(jobFuture.get())

        // The Unconfined dispatcher starts the fetch at once, so get() returns "found" without
        // blocking.
        assertEquals("found", CallbackToFutureAdapter.getFuture(ChannelHandler(i.G_2(CoroutineScope(Dispatchers.Unconfined), "found"), 17)).get())

        val output = D.O0_2()
        val (update, updateFuture) = completer()
        // The label ends in the completer's hash in hex, the output's tag bundle records the same
        // hash, and one listener is registered.
        val label = ChannelHandler(U.W_2(), output).attachCompleter(update)
        assertEquals(String.format("androidx.camera.video.VideoCapture.streamUpdate[0x%x]", update.hashCode()), label)
        assertEquals(update.hashCode(), (output.b_2.m as D.B0_2).a["androidx.camera.video.VideoCapture.streamUpdate"])
        output.b_2.l.single().d("first")
        output.b_2.l.single().d("second")
        // Only the first update completes the future; "second" is ignored.
        assertEquals("first", updateFuture.get())

        val (cancelled, cancelledFuture) = completer()
        val other = D.O0_2()
        ChannelHandler(U.W_2(), other).attachCompleter(cancelled)
        // Cancelling the future must remove the registered listener from the output.
        cancelledFuture.cancel(true)
        assertTrue(other.b_2.l.isEmpty())
    }

    @Test
    fun shutdown() {
        val listener = object : OrientationEventListener(RuntimeEnvironment.getApplication()) {
            override fun onOrientationChanged(orientation: Int) {}
        }
        val rotation = x.t0_2(listener).apply {
            c.add("listener")
            d = 90
        }
        val repository = D.S_2().apply {
            b["0"] = D.G_2()
            b["1"] = D.G_2()
        }
        val cameraX = x.w_2(repository, direct, x.k0_2(), x.m0_2(lazyOf(rotation)))
        // Shutting down with two cameras completes at once and resets the repository, its futures
        // and the rotation state (-1, no listeners).
        val done = CallbackToFutureAdapter.getFuture(ChannelHandler(cameraX, 0))
        assertTrue(done.isDone && cameraX.n.a)
        assertTrue(repository.b.isEmpty() && repository.c.isEmpty())
        assertTrue(repository.d == null && repository.e == null)
        assertTrue(rotation.c.isEmpty() && rotation.d == -1)

        // This lazy throws if it is read, so the test also proves that shutdown leaves an unmade
        // rotation provider alone.
        val idle = x.w_2(D.S_2(), direct, x.k0_2(), x.m0_2(lazy { error("not made") }))
        assertTrue(CallbackToFutureAdapter.getFuture(ChannelHandler(idle, 0)).isDone)
    }

    @Test
    fun smallCallbacks() {
        var flashed = false
        val flash = J.i_2().apply { d = Runnable { flashed = true } }
        // Kind 3 runs the flash's pending runnable and clears it.
        ChannelHandler(flash, 3).e()
        assertTrue(flashed && flash.d == null)
        val deferred = CompletableDeferred<Unit>()
        ChannelHandler(deferred, 0).e()
        assertTrue(deferred.isCompleted)

        val holder = U.J_2()
        val state = x.l_2()
        // Kind 0 stores the given state in the holder.
        ChannelHandler(holder, 0).c(state)
        assertSame(state, holder.u)
        val given = o2.c_2()
        // b returns the wrapped target whatever it is given.
        assertSame(given, ChannelHandler(given, 0).b(o2.b()))

        val doubled = ChannelHandler(b0.A_2 { it * 2 }, 0)
        // 3 is doubled to 6 and comes back as a done future.
        assertEquals(6L, ChannelHandler(A2.q_2(doubled, 0), 0).apply(3L).get())
        var consumed: Any? = null
        // Kind 8 hands the image to the consumer and returns null.
        assertNull(ChannelHandler(S0.b { consumed = it; null }, 8).apply_2("image"))
        assertEquals("image", consumed)
    }
}
