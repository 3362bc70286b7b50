// Stand-in for a function of a Long in CameraX.
package b0

fun interface A_2 {
    fun n(value: Long): Any?
}
