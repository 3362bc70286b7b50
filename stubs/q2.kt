// Stand-in for CameraX's shutdown step: completes the shutdown once the repository is released.
package q2

class a_2(val a: x.w_2, val b: h0.i_2, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> b.set(null)
        }
    }
}
