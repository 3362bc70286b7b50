// Stand-in for the camera plugin's Pigeon result helpers: hand a failure to its owner.
package r

object M_2 {
    fun k(error: Throwable, className: String, owner: (Result<Unit>) -> Unit) = owner(Result.failure(error))

    fun h(code: String, message: String, details: String, className: String, owner: (Result<Unit>) -> Unit) =
        k(z1.l_2(code, message, details), className, owner)
}
