// Stand-in for CameraX's Logger, on android.util.Log.
package x2

import android.util.Log

object h_2 {
    fun k(tag: String, message: String) = Log.d(tag, message)

    fun N(tag: String, message: String) = Log.w(tag, message)

    fun u() = Log.isLoggable("CameraX", Log.ERROR)
}
