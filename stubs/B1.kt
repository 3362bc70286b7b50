// Stand-in for a camera-pipe source whose value a fetch returns.
package B1

class t_2(val a: Any?)
