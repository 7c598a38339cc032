/*
 * Returns the current entry's key after advancing, and throws IllegalStateException when there is
 * no current entry.
 */
package app.collections

internal class KeyIterator<K, V>(map: EntryMap<K, V>, iterator: Iterator<Map.Entry<K, V>>) :
        MapEntryIterator<K, V>(map, iterator),
        MutableIterator<K> {

    override fun next(): K {
        val entry = current ?: throw IllegalStateException()
        advance()
        return entry.key
    }
}
