// Stand-in for CameraX core: capture exception, camera state, analysis, rotation provider and CameraX.
package x

import android.view.OrientationEventListener
import java.util.concurrent.Executor

class a0_2(val a: Int, message: String, cause: Throwable?) : Exception(message, cause)

class l_2

interface A0_2 {
    fun c(state: l_2)
}

class j0_2 {
    val h = Any()
    var j = 0
    var a: Any? = null

    fun d(reader: D.s0_2) {
        a = reader.acquireLatestImage()
    }
}

class t0_2(val b: OrientationEventListener) {
    val a = Any()
    val c = ArrayList<Any>()
    var d = 0
}

// CameraX's worker; f stops it.
class k0_2 {
    var a = false

    fun f() {
        a = true
    }
}

// A lazy value; a tells whether it is made.
class m0_2(private val lazy: Lazy<Any?>) {
    val value get() = lazy.value

    fun a() = lazy.isInitialized()
}

class w_2(val a: D.S_2, val d: Executor, val n: k0_2, val o: m0_2)
