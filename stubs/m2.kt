// Stand-in for a provider interface of CameraX.
package m2

interface b {
    fun b(cookie: o2.b): Any
}
