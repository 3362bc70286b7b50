// Stand-in for androidx.concurrent's CallbackToFutureAdapter: the resolver and the completer of a future.
package h0

interface j_2 {
    fun h(completer: i_2): Any
}

class i_2(val a: Q0.b) {
    val c: Q0.b? = Q0.b()

    fun set(value: Any?) = a.complete(value, null, false)

    fun setException(error: Throwable) = a.complete(null, error, false)

    fun setCancelled() = a.complete(null, null, true).also { c?.complete(null, null, false) }
}
