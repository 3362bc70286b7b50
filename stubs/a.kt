// Stand-in for CameraX's executors: a background one and a direct one.
package a

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object a_2 {
    private val background = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    fun u(): Executor = background

    fun e() = Executor { it.run() }
}
