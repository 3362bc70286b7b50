// Stand-in for Guava's ListenableFuture: a future that runs its listeners once done.
package Q0

import java.util.concurrent.Executor

open class b {
    @Volatile var done = false
    var value: Any? = null
    var error: Throwable? = null
    var cancelled = false
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    fun a(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (!done) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    fun complete(value: Any?, error: Throwable?, cancel: Boolean): Boolean {
        val waiting = synchronized(this) {
            if (done) return false
            this.value = value
            this.error = error
            cancelled = cancel
            done = true
            listeners.toList()
        }
        waiting.forEach { (listener, executor) -> executor.execute(listener) }
        return true
    }
}
