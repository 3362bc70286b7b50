// Stand-in for CameraX's settable futures that keep their completer.
package N

class o_2 {
    var o: h0.i_2? = null
}

class q_2 {
    var s: h0.i_2? = null
}
