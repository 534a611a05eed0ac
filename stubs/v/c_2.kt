// Stand-in for the Android support library's LocusIdCompat: the id of a conversation's locus.
package v

class c_2(val id: String)
