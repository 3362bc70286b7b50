// Stand-in for Flutter's BasicMessageChannel.Reply: keeps the reply it was given.
package j1

class A_2 {
    var a: Any? = null

    fun d(value: Any?) {
        a = value
    }
}
