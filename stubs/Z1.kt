// Stand-in for kotlinx.coroutines' internals: a job with completion handlers, a deferred, and launch.
package Z1

import java.util.concurrent.Executor

// Its end is a future's: handlers run once it is completed, with the cause it ended on.
open class n0 {
    private val end = Q0.b()

    fun J(handler: A2.q_2) = end.a({ handler.d(end.error) }, a.a_2.e())

    protected fun complete(cause: Throwable?) = end.complete(null, cause, false)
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
