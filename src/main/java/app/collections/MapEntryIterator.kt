/*
 * Shared base for iterators over an EntryMap: a subclass reads current and then calls advance(),
 * and deletion goes through map.remove by key, not through the wrapped iterator.
 */
package app.collections

/**
 * A mutable map whose iterators (see MapEntryIterator) remove entries through the map itself.
 */
internal interface EntryMap<K, V> : MutableMap<K, V>

/**
 * Walks the entries of an EntryMap one step ahead: current is the entry the next call hands out
 * (null at the end), advance() moves on to the following one, and remove() takes the entry handed
 * out last out of the map.
 */
internal abstract class MapEntryIterator<K, V>(
    val map: EntryMap<K, V>,
    val iterator: Iterator<Map.Entry<K, V>>
) {
    protected var current: Map.Entry<K, V>? = null
    private var last: Map.Entry<K, V>? = null

    init {
        // Loading the first entry up front lets hasNext() answer before anything is handed out.
        advance()
    }

    fun hasNext(): Boolean = current != null

    protected fun advance() {
        last = current
        current = if (iterator.hasNext()) iterator.next() else null
    }

    fun remove() {
        val entry = last ?: throw IllegalStateException()
        map.remove(entry.key)
        // A second remove() with no new entry handed out in between therefore throws.
        last = null
    }
}
