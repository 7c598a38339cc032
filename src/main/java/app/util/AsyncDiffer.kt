/*
 * Keeps a list view in step with the lists passed to submitList. Each submission becomes an
 * UpdateEvent sent to a conflated actor in the given scope. The actor compares it with the last
 * applied list and reports inserts, removals, moves and changes through a ListUpdateCallback.
 * Diffs are computed on Dispatchers.Default, while mutableList, currentList and the callback are
 * updated together on Dispatchers.Main.
 */
package app.util

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * Helper class that can figure out difference between two lists of items, and produces batch
 * update operations so that the list can be updated correctly.
 *
 * The helper is asynchronous: the difference is calculated in the background and the result is
 * dispatched on the main thread.
 * There is no need to manually notify the `adapter`. Result is sent to the `adapter` on updates.
 */
class AsyncDiffer<T : Any>(
    private val itemCallback: DiffUtil.ItemCallback<T>,
    private val listUpdateCallback: ListUpdateCallback,
    coroutineScope: CoroutineScope
) {

    /**
     * A null submission becomes Clear, and a non-null list is wrapped in Insert, even when it
     * equals the last list.
     */
    sealed class UpdateEvent<out T> {
        data class Insert<T>(val newList: List<T>) : UpdateEvent<T>()
        object Clear : UpdateEvent<Nothing>()
    }

    /**
     * Read-only view of the last applied list; it stays empty until the first Insert reaches the
     * main thread and goes back to empty after Clear.
     */
    var currentList: List<T> = emptyList()
        private set

    /**
     * Routes results straight to the adapter's notifyItem methods through
     * AdapterListUpdateCallback.
     */
    constructor(adapter: RecyclerView.Adapter<*>, itemCallback: DiffUtil.ItemCallback<T>, coroutineScope: CoroutineScope)
        : this(itemCallback, AdapterListUpdateCallback(adapter), coroutineScope)

    // Conflated: while an update is running, only the latest submitted event is kept.
    private val updateActor = coroutineScope.actor<UpdateEvent<T>>(capacity = Channel.CONFLATED) {
        // Events are handled one at a time, so each diff starts from the list left by the previous
        // event.
        channel.consumeEach { newLog ->
            if (!isActive) {
                // Ends the actor once the scope is cancelled, dropping any pending event.
                return@actor
            }
            // Null means nothing has been applied yet or the last event was Clear.
            val lastLog = mutableList

            when (newLog) {
                // Removes the whole old list as one range: an old list of 3 items gives
                // onRemoved(0, 3), and Clear with nothing applied sends no callback.
                UpdateEvent.Clear -> lastLog?.let { removeItems(it.size) }
                is UpdateEvent.Insert<T> -> {
                    when {
                        // With no previous list, every item is inserted at position 0 without
                        // diffing.
                        lastLog == null -> addItems(newLog.newList)
                        // Uses equals, so a new list holding equal items in the same order
                        // triggers no callbacks.
                        lastLog == newLog.newList -> {
                            /* do nothing */
                        }
                        else -> {
                            val diffCallback = buildDiffCallback(lastLog, newLog.newList, itemCallback)
                            applyDiff(newLog.newList, diffCallback)
                        }
                    }
                }
            }
        }
    }

    /**
     * trySend does not suspend on a conflated channel; an event the actor has not yet taken is
     * replaced by this one.
     */
    fun submitList(newList: List<T>?) {
        if (newList == null) {
            updateActor.trySend(UpdateEvent.Clear)
        } else {
            updateActor.trySend(UpdateEvent.Insert(newList))
        }
    }

    private var mutableList: List<T>? = null

    private suspend fun removeItems(size: Int) {
        withContext(Dispatchers.Main) {
            mutableList = null
            currentList = emptyList()
            listUpdateCallback.onRemoved(0, size)
        }
    }

    private suspend fun addItems(newList: List<T>) {
        withContext(Dispatchers.Main) {
            mutableList = newList
            currentList = Collections.unmodifiableList(newList)
            listUpdateCallback.onInserted(0, newList.size)
        }
    }

    /**
     * If the scope is cancelled while the diff runs, the result is discarded and the old list
     * stays applied.
     */
    private suspend fun applyDiff(newList: List<T>, diffCallback: DiffUtil.Callback) = withContext(Dispatchers.Default) {

        val result = DiffUtil.calculateDiff(diffCallback)

        if (!isActive) {
            return@withContext
        }

        // The lists are swapped before dispatch, so adapter callbacks already see currentList
        // holding the new items.
        withContext(Dispatchers.Main) {
            mutableList = newList
            currentList = Collections.unmodifiableList(newList)
            result.dispatchUpdatesTo(listUpdateCallback)
        }
    }

    private fun <T> buildDiffCallback(oldList: List<T>, newList: List<T>, itemCallback: DiffUtil.ItemCallback<T>) =
        DiffCallback(oldList, newList, itemCallback)

    private class DiffCallback<T>(
        private val oldList: List<T>,
        private val newList: List<T>,
        private val itemCallback: DiffUtil.ItemCallback<T>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        // Two null items count as the same, while a null paired with a non-null raises
        // AssertionError.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return when {
                oldItem != null && newItem != null -> itemCallback.areItemsTheSame(oldItem, newItem)
                oldItem == null && newItem == null -> true
                else -> throw AssertionError()
            }
        }

        // Unlike areItemsTheSame, a mixed null pair is reported as changed rather than raising an
        // error.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return when {
                oldItem != null && newItem != null -> itemCallback.areContentsTheSame(oldItem, newItem)
                oldItem == null && newItem == null -> true
                else -> false
            }
        }
    }

    /**
     * Forwards each ListUpdateCallback event to the matching adapter notification with the same
     * positions and counts.
     */
    class AdapterListUpdateCallback(private val adapter: RecyclerView.Adapter<*>) : ListUpdateCallback {

        override fun onInserted(position: Int, count: Int) {
            adapter.notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            adapter.notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            adapter.notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            adapter.notifyItemRangeChanged(position, count, payload)
        }
    }
}
