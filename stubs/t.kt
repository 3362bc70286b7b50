// Stand-in for Kotlin's Result helper.
package t

object i_2 {
    fun x(error: Throwable): Any = Result.failure<Unit>(error)
}
