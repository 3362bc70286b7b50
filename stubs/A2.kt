// Stand-in for merged coroutine-to-future lambdas: kind 4 completes a completer from a job's end, the other maps an input to a done future.
package A2

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import java.util.concurrent.CancellationException

class q_2(val a: Any?, val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        d(cause)
    }

    fun d(input: Any?): Any? {
        return when (kind) {
            4 -> {
                val completer = a as Completer<Any?>
                when (input) {
                    null -> completer.set(null)
                    is CancellationException -> completer.setCancelled()
                    else -> completer.setException(input as Throwable)
                }
            }

            else -> I.i_2((a as g.a_2).apply_2(input))
        }
    }
}
