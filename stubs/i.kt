// Stand-in for CameraX's camera-pipe pieces: the image session, a camera presence and the fetch of its data.
package i

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import kotlinx.coroutines.CoroutineScope

// Where the session hands its images.
class T_2 {
    var a: Any? = null

    fun d(image: Any) {
        a = image
    }
}

class S_2 {
    val c = T_2()
}

// n the scope that fetches run in, a the data.
class G_2(val n: CoroutineScope, val a: Any?)

class C_2(val a: G_2, val b: Completer<Any?>, val c: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        b.set(a.a)
    }
}
