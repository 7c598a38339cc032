/*
 * Provides a search box with a counter such as "2 / 5" and up and down buttons for stepping
 * through matches. Submitting a query sends it to every search listener. A caller then registers a
 * position listener with the match count, which fills in the counter and enables the buttons. Each
 * step updates the counter and calls next or previous on every registered position listener.
 * Listeners sit in maps under random UUIDs and are removed when the lifecycle they were added with
 * is destroyed. Detaching the view hides the counter, drops the position listeners, empties the
 * query and calls onSearchDetached.
 */
package com.zenvavan.glocomgo.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.snetconnect.mobile6.R
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MessageSearchView @JvmOverloads constructor(
        ctx: Context,
        set: AttributeSet? = null,
        i: Int = 0
) : RelativeLayout(ctx, set, i) {

    interface SearchButtonListener {

        fun onQueryChanged(query: String)

        fun onSearchDetached()

    }

    interface SearchPositionListener {

        fun next()

        fun previous()

    }

    private val viewContext = ctx

    private lateinit var searchView: SearchView
    private lateinit var downButton: Button
    private lateinit var upButton: Button
    private lateinit var currentPositionText: TextView
    private lateinit var maxPositionText: TextView
    private lateinit var positionLayout: LinearLayout

    /**
     * Concurrent maps keyed by UUID, so a listener can be removed when its lifecycle ends without
     * knowing about other listeners.
     */
    private val positionListeners = ConcurrentHashMap<UUID, SearchPositionListener>()
    private val searchListeners = ConcurrentHashMap<UUID, SearchButtonListener>()

    /**
     * Positions are 1-based while matches exist; both are 0 when the count is 0.
     */
    private var maxPosition: Int = 0
    private var currentPosition: Int = 0

    init {
        gravity = Gravity.FILL_HORIZONTAL

        val vi = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        vi.inflate(R.layout.view_message_search, this)

        searchView = findViewById(R.id.editText_message_search)
        downButton = findViewById(R.id.button_down_message_search)
        upButton = findViewById(R.id.button_up_message_search)
        currentPositionText = findViewById(R.id.textView_message_search_number_current_search_position)
        maxPositionText = findViewById(R.id.textView_message_search_max_number_search)
        positionLayout = findViewById(R.id.layout_message_search_position)

        // The down button moves to the previous match and the up button to the next one.
        downButton.setOnClickListener { goToPrevious() }
        upButton.setOnClickListener { goToNext() }

        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                focusSearch()
            }

            override fun onViewDetachedFromWindow(p0: View) {
                resetPositions()
                // Passing false changes the text without firing a submit, so no search listener
                // gets an empty query.
                searchView.setQuery("", false)

                searchListeners.forEach { (_, l) ->
                    l.onSearchDetached()
                }
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Typing does nothing; listeners are told only when a query is submitted.
            override fun onQueryTextChange(p0: String?): Boolean {
                return true
            }

            override fun onQueryTextSubmit(p0: String?): Boolean {
                // A null submission is ignored; otherwise focus is cleared so the keyboard goes
                // away after the search.
                p0?.let {
                    notifyQueryChanged()
                    searchView.clearFocus()
                }

                return true
            }
        })
    }

    /**
     * Empties the box without submitting, then collapses the SearchView to its icon.
     */
    fun clearSearch() {
        searchView.setQuery("", false)
        searchView.setIconified(true)
    }

    fun resetPositions() {
        positionLayout.visibility = View.INVISIBLE
        upButton.isEnabled = false
        downButton.isEnabled = false
        // All position listeners are dropped, so a new search must register again through
        // addPositionListener.
        positionListeners.clear()
    }

    fun focusSearch() {
        searchView.isFocusable = true
        searchView.setIconified(false)
        searchView.requestFocusFromTouch()
    }

    /**
     * Each call adds one more listener; its entry is removed on ON_DESTROY of the given lifecycle.
     */
    fun addSearchListener(lifecycle: Lifecycle, searchButtonListener: SearchButtonListener) {
        val uuid = UUID.randomUUID()
        searchListeners[uuid] = searchButtonListener

        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun removeObserver() {
                searchListeners.remove(uuid)
            }
        })
    }

    fun addPositionListener(count: Int, lifecycle: Lifecycle, searchPositionButtonListener: SearchPositionListener) {
        maxPosition = count

        val uuid = UUID.randomUUID()
        positionListeners[uuid] = searchPositionButtonListener

        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun removeObserver() {
                positionListeners.remove(uuid)
            }
        })

        // With no matches the counter shows 0 in the disabled color; otherwise it starts at the
        // first match in the accent color.
        if (count == 0) {
            currentPosition = 0
            currentPositionText.setTextColor(ContextCompat.getColor(context, R.color.disabledColor))
        } else {
            currentPosition = 1
            currentPositionText.setTextColor(ContextCompat.getColor(context, R.color.accentColor))
        }

        // Down starts disabled because currentPosition is at most 1 here. For example, count 3
        // gives 1 / 3 with only up enabled, and count 1 leaves both buttons disabled.
        upButton.isEnabled = count > 1
        downButton.isEnabled = count > 1 && currentPosition > 1

        maxPosition = count

        currentPositionText.text = currentPosition.toString()
        maxPositionText.text = count.toString()


        positionLayout.visibility = View.VISIBLE
    }

    /**
     * Example with max 3: from 3 the position goes to 2, so up is enabled again; from 2 it goes to
     * 1, so down is disabled. Nothing happens at position 1.
     */
    private fun goToPrevious() {
        if (currentPosition != 1) {
            currentPosition--

            if (currentPosition < maxPosition) {
                upButton.isEnabled = true
            }

            if (currentPosition == 1) {
                downButton.isEnabled = false
            }

            currentPositionText.text = currentPosition.toString()

            positionListeners.forEach { (_, l) ->
                l.previous()
            }
        }
    }

    /**
     * Example with max 3: from 1 the position goes to 2, so down is enabled; from 2 it goes to 3,
     * which equals max, so up is disabled.
     */
    private fun goToNext() {
        if (currentPosition < maxPosition) {
            if (currentPosition == 1) {
                downButton.isEnabled = true
            }

            currentPosition++

            if (currentPosition == maxPosition) {
                upButton.isEnabled = false
            }

            currentPositionText.text = currentPosition.toString()

            // Every registered position listener is stepped, not only the newest one.
            positionListeners.forEach { (_, l) ->
                l.next()
            }
        }
    }

    /**
     * Each listener receives the current text of the box.
     */
    private fun notifyQueryChanged() {
        searchListeners.forEach { (_, l) ->
            l.onQueryChanged(searchView.query.toString())
        }
    }
}
