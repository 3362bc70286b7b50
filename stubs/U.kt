// Stand-in for CameraX's video output pieces: the output's owner, its update listener and the latest state holder.
package U

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import java.util.concurrent.atomic.AtomicBoolean

class W_2

class J_2 {
    var u: x.l_2? = null
}

class P_2(val a: AtomicBoolean, val b: Completer<Any?>, val c: D.O0_2) {
    fun d(update: Any?) {
        if (a.compareAndSet(false, true)) b.set(update)
    }
}
