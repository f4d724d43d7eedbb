/*
 * Orders Pair elements by their first component as a nullable Int, with null first.
 */
package `in`.miriren.tvusage.screentime

class FirstComponentComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Pair<*, *>).first as Int?, (b as Pair<*, *>).first as Int?)
}
