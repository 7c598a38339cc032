/*
 * Base for dashboard modules. Subclasses attach their views in attach, and they register LiveData
 * observers through observeAndTrack or observe so that dispose can remove them all. Afterwards
 * dispose nulls the module's View-typed fields.
 */
package app.dashboard2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.ArrayList

abstract class DashboardModule {

	/**
	 * Each owner and LiveData pair registered, kept so dispose can call removeObservers on all of
	 * them.
	 */
	private val lifecycleObservers = ArrayList<Pair<LifecycleOwner, LiveData<*>>>()

	abstract fun attach(context: Context, container: ViewGroup, owner: Fragment)

	protected fun <T> LiveData<T>.observeAndTrack(
		lifecycleOwner: LifecycleOwner,
		observer: Observer<T>
	) {
		lifecycleObservers.add(Pair(lifecycleOwner, this))
		observe(lifecycleOwner, observer)
	}

	protected fun <T> observe(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: Observer<T>) =
		liveData.observeAndTrack(lifecycleOwner, observer)

	// stop observing when the container goes away;
	// this also releases memory by clearing View references via reflection
	open fun dispose() {
		lifecycleObservers.forEach { (lifecycleOwner, liveData) ->
			liveData.removeObservers(lifecycleOwner)
		}

		lifecycleObservers.clear()

		// declaredFields covers only fields declared on the concrete subclass, not fields
		// inherited from intermediate classes.
		this::class.java.declaredFields.forEach { field ->
			if (View::class.java.isAssignableFrom(field.type)) {
				// Needed because such fields are usually private.
				field.isAccessible = true
				field.set(this, null)
			}
		}
	}
}
