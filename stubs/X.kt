// Stand-in for CameraX's audio source and its release task.
package X

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import java.util.concurrent.Executor

// a the source's executor, b whether it is released.
class e_2(val a: Executor) {
    var b = false
}

class c_2(val a: e_2, val b: Completer<Any?>, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                a.b = true
                b.set(null)
            }
        }
    }
}
