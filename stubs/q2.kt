// Stand-in for CameraX's shutdown step: completes the shutdown once the repository is released.
package q2

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
class a_2(val a: x.w_2, val b: Completer<Any?>, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> b.set(null)
        }
    }
}
