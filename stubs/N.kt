// Stand-in for CameraX's settable futures that keep their completer.
package N

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

class o_2 {
    var o: Completer<Any?>? = null
}

class q_2 {
    var s: Completer<Any?>? = null
}
