// Stand-in for Flutter's method channels: the call, the handlers, and a channel that keeps its handler under its name.
package u1

class m_2(val a: Any?, val b: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = (b as? Map<*, *>)?.get(key) as T?
}

interface n_2 {
    fun f(call: m_2, result: d1.i_2)
}

interface c_2 {
    fun g(fragment: Any?, reply: j1.A_2)
}

interface b {
    fun d(output: Any?)
}

class o_2(val a: String) {
    fun e(handler: n_2) {
        handlers[a] = handler
    }

    companion object {
        val handlers = HashMap<String, n_2>()
    }
}
