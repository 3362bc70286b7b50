// Stand-in for CameraX's future utilities: a done future and the async function.
package I

import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

class i_2(value: Any?) : ListenableFuture<Any?> by (ResolvableFuture.create<Any?>().apply { set(value) }) {
    companion object {
        val j = i_2(null)
    }
}

interface a_2 {
    fun apply(input: Any?): ListenableFuture<*>
}
