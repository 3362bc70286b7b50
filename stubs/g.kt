// Stand-in for a function interface of CameraX.
package g

interface a_2 {
    fun apply_2(input: Any?): Any?
}
