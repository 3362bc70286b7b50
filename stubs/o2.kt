// Stand-in for the cookie that m2.b takes and what it gives.
package o2

class b

class c_2
