// Stand-in for Kotlin's Unit holder.
package E1

object n_2 {
    val a = Unit
}
