// Stand-in for kotlinx.coroutines' internals: a job with completion handlers, a deferred, and launch.
package Z1

import java.util.concurrent.Executor

open class n0 {
    private val handlers = ArrayList<A2.q_2>()
    private var done = false
    private var cause: Throwable? = null

    fun J(handler: A2.q_2) {
        synchronized(this) {
            if (!done) {
                handlers.add(handler)
                return
            }
        }
        handler.d(cause)
    }

    protected fun complete(cause: Throwable?) {
        val waiting = synchronized(this) {
            if (done) return
            done = true
            this.cause = cause
            handlers.toList()
        }
        waiting.forEach { it.d(cause) }
    }
}

class s_2 : n0() {
    var a: Any? = null

    fun P(value: Any?) {
        a = value
        complete(null)
    }
}

object B_2 {
    fun s(scope: Executor, context: Any?, start: Any?, block: Runnable, mask: Int) = scope.execute(block)
}
