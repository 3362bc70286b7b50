// Stand-in for CameraX's future utilities: a done future and the async function.
package I

class i_2(value: Any?) : Q0.b() {
    init {
        complete(value, null, false)
    }

    companion object {
        val j = i_2(null)
    }
}

interface a_2 {
    fun apply(input: Any?): Q0.b
}
