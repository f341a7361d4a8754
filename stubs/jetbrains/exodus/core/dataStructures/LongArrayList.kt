// Stand-in for the YouTrack host: Xodus LongArrayList.
package jetbrains.exodus.core.dataStructures

class LongArrayList {
    private val items = ArrayList<Long>()
    fun add(value: Long) { items.add(value) }
    fun size(): Int = items.size
    operator fun get(index: Int): Long = items[index]
}
