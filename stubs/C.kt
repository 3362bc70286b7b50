// Stand-in for CameraX's capture node, its requests and failures, and the repository and fetch tasks.
package C

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

class w_2(val a: Int)

class e_2(val a: Int, val b: x.a0_2)

class p_2 {
    var a_3: Any? = null
    var image: Any? = null
    var failure: e_2? = null

    fun c(image: Any) {
        this.image = image
    }

    fun e(failure: e_2) {
        this.failure = failure
    }
}

class u_2(val a: Any?, val b: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val repository = a as D.S_2
                synchronized(repository.a) {
                    repository.c.remove(b)
                    if (repository.c.isEmpty()) {
                        repository.e?.set(null)
                        repository.d = null
                        repository.e = null
                    }
                }
            }

            else -> (b as Completer<Any?>).set((a as B1.t_2).a)
        }
    }
}
