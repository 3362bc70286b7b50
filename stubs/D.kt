// Stand-in for CameraX's camera repository, camera, image reader and video output, and Flutter's key event responder.
package D

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.common.util.concurrent.ListenableFuture

class B0_2 {
    val a = HashMap<String, Any?>()
}

// The output's stream info: its tag bundle and its update listeners.
class N0_2 {
    val m: Any = B0_2()
    val l = ArrayList<U.P_2>()

    fun c(listener: U.P_2) {
        l.add(listener)
    }

    fun d(listener: U.P_2) {
        l.remove(listener)
    }
}

class O0_2 {
    val b_2 = N0_2()
}

class X_2 {
    var a: Boolean? = null

    fun d(handled: Boolean) {
        a = handled
    }
}

interface r0_2 {
    fun a(reader: s0_2)
}

// An image reader: a holds the images not yet taken, b tells that it is closed.
class s0_2 {
    val a = ArrayList<Any>()
    var b = false

    fun acquireLatestImage(): Any? {
        check(!b) { "Reader closed" }
        return a.lastOrNull().also { a.clear() }
    }
}

class S_2 {
    val a = Any()
    val b = LinkedHashMap<String, Any>()
    val c = HashSet<Any>()
    var d: ListenableFuture<*>? = null
    var e: Completer<Any?>? = null
}

class G_2 {
    fun release(): ListenableFuture<*> = I.i_2(null)
}
