// Stand-in for Flutter's MethodChannel.Result: keeps the answer it was given.
package d1

class i_2 {
    // [value] on success, [code, message, details] on error, [] when not implemented.
    var answer: List<Any?>? = null

    fun d(value: Any?) {
        answer = listOf(value)
    }

    fun a(code: String, message: String?, details: Any?) {
        answer = listOf(code, message, details)
    }

    fun b() {
        answer = emptyList()
    }
}
