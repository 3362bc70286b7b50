// Stand-in for a consumer of CameraX.
package S0

fun interface b {
    fun d(input: Any?): Any?
}
