// Stand-in for the camera plugin's Pigeon code: its error, the objects that own a reply, and the instance manager.
package z1

class l_2(val h: String, val i: String?, val j: Any?) : Throwable(i)

class u_2(val h: Long)

class r_2(val i: (Result<Unit>) -> Unit)

// Keeps the instances that Dart made, each under its identifier.
class w_2 {
    val b = HashMap<Long, Any>()

    fun a(identifier: Long, instance: Any) {
        // Negative identifiers pass here; the plugin's InstanceManager rejects them.
        require(b.putIfAbsent(identifier, instance) == null) { "Identifier already in use: $identifier" }
    }
}

class v_2(val c: w_2)

class c_2(val a: v_2)

class b(val a: c_2)
