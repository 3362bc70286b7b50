// Stand-in for CameraX's screen flash wrapper: c completes the pending listener and clears it.
package J

class i_2 {
    val b = Any()
    var d: Runnable? = null

    fun c() {
        d?.run()
        d = null
    }
}
