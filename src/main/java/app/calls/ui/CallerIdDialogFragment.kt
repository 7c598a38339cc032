/*
 * Lets the user choose which number is shown as caller ID: the profile extension, an anonymous
 * entry, or numbers fetched from the server. The choice is stored in the view model's preferences.
 * onCreate takes the view model from the parent fragment and builds the adapter. onCreateDialog
 * inflates the layout, and setupDialog then starts observing the block flag and requests the
 * numbers. The EventBus handler fills the list when the numbers arrive. Saving writes the
 * CALLER_ID_NUMBER string and the CALLER_ID_NUMBER_ENABLED and CALLER_ID_NUMBER_ALWAYS flags, then
 * tells other components through EventBus posts.
 */
package app.calls.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.conference.DividerDecoration
import app.events.CallerIdRefreshEvent
import app.settings.PhoneNumber
import app.util.Logger
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CallerIdDialogFragment : DialogFragment(), CallerIdAdapter.CallerIdClickListener {

    /**
     * Implemented by the parent fragment so that this dialog shares its view model; onCreate
     * assigns viewModel only when parentFragment implements this interface.
     */
    interface CallerIdViewModelProvider {
        fun getViewModel(): CallOptionsViewModel
    }

    private val TAG = "CallerIdDialogFragment"

    private lateinit var viewModel: CallOptionsViewModel

    lateinit var adapter: CallerIdAdapter

    /**
     * Kept so that the click callback and the event handler, which run after onCreateDialog, can
     * find views; it is null before inflation, so their lookups do nothing then.
     */
    private var dialogView: View? = null

    companion object {
        fun newInstance(): CallerIdDialogFragment {
            return CallerIdDialogFragment()
        }
    }

    /**
     * Enables the save button only when the tapped number differs from the stored
     * CALLER_ID_NUMBER. For example, tapping the number that is already saved leaves the button
     * disabled.
     */
    override fun onNumberSelected(selectedNumber: String) {
        Logger.log(TAG, "onClick")
        val savedNumber = viewModel.preferences.getString("CALLER_ID_NUMBER", "")
        val positiveButton = dialogView?.findViewById<TextView>(R.id.positiveButton)
        val isEnabled = savedNumber != selectedNumber
        positiveButton?.isEnabled = isEnabled
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Logger.log(TAG, "onCreateDialog")
        val builder = AlertDialog.Builder(activity, R.style.AlertDialog)
        dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_caller_id, null, false)
        // These helpers use adapter, which is already built because onCreate runs before
        // onCreateDialog.
        setupLayoutHeight(dialogView!!)
        setupRecyclerView(dialogView!!)
        setupButtons(dialogView!!)
        builder.setTitle(R.string.select_caller_id).setView(dialogView)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /**
     * Runs after onCreateDialog, so observing and fetching start once adapter and dialogView
     * exist. The fetched numbers come back asynchronously through onEvent; with no pwService,
     * nothing is fetched.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        Logger.log(TAG, "setupDialog: ")
        observeViewModel()
        viewModel.pwService?.fetchCallerIdNumbers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // The fragment that shows this dialog (the dashboard) provides the view model.
        if (parentFragment is CallerIdViewModelProvider) {
            viewModel = (parentFragment as CallerIdViewModelProvider).getViewModel()
        }
        // Registered before setupDialog triggers the fetch, so the CallerIdNumbersResponse post
        // has a subscriber.
        registerEventBus()
        adapter = CallerIdAdapter(
            this,
            requireContext(),
            viewModel.preferences,
            viewModel.profileName,
            viewModel.profileExtension
        )
    }

    override fun onDestroyView() {
        unregisterEventBus()
        super.onDestroyView()
    }

    private fun setupRecyclerView(view: View) {
        val callerIdRecyclerView = view.findViewById<RecyclerView>(R.id.callerIdRecyclerView)
        // The profile entry is added before the list is attached; fetched numbers arrive later
        // through onEvent.
        adapter.insertProfileNumber()
        val linearLayoutManager = LinearLayoutManager(view.context)
        callerIdRecyclerView!!.adapter = adapter
        callerIdRecyclerView.layoutManager = linearLayoutManager
        callerIdRecyclerView.addItemDecoration(DividerDecoration(view.context))
    }

    private fun setupButtons(view: View) {
        val positiveButton = view.findViewById<TextView>(R.id.positiveButton)!!
        val negativeButton = view.findViewById<TextView>(R.id.negativeButton)!!
        // Starts disabled and is enabled only by onNumberSelected, so saving needs an explicit
        // pick that differs from the stored number.
        positiveButton.isEnabled = false
        positiveButton.setOnClickListener {
            saveSelectedCallerId()
        }
        negativeButton.setOnClickListener {
            dismiss()
        }
    }

    private fun setupLayoutHeight(view: View) {
        val mainConstraintLayout = view.findViewById<ConstraintLayout>(R.id.mainConstraintView)
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        Logger.log(TAG, "screenHeight: $screenHeight")
        // The minimum height is half the physical screen height, e.g. 2400 px gives 1200 px, so
        // the dialog is at least that tall however few rows it has.
        mainConstraintLayout!!.minHeight = screenHeight / 2
    }

    private fun observeViewModel() {
        // Tied to the fragment's lifecycle; true adds the anonymous row and false removes it.
        viewModel.callerIdBlockedLive.observe(this) { hasAnonymous ->
            Logger.log(TAG, "observeCallerIdBlockEnabled: $hasAnonymous")
            if (hasAnonymous) {
                adapter.insertAnonymous()
            } else {
                adapter.removeAnonymous()
            }
        }
    }

    /**
     * Checks run in order: with settings unavailable it shows a toast and keeps the dialog open;
     * with an unchanged selection it returns silently; otherwise it applies the choice and closes.
     * For another number, the duration dialog is shown as a separate dialog before this one is
     * dismissed.
     */
    private fun saveSelectedCallerId() {
        if (!viewModel.isSettingsEnabled) {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
            return
        }
        val savedCallerIdNumber = viewModel.preferences.getString("CALLER_ID_NUMBER", "")
        if (savedCallerIdNumber == adapter.selectedNumber) {
            return
        }
        val profileNumber = viewModel.profileExtension
        val anonymousNumber = requireContext().getString(R.string.anonymous)
        // lift the anonymous block before another caller ID is chosen
        if (adapter.selectedNumber == profileNumber) {
            liftAnonymousBlock(requireContext())
        }
        when {
            // Profile extension switches the caller ID number feature off, and anonymous blocks
            // always. Any other number asks whether it applies always or for one call.
            adapter.selectedNumber == profileNumber -> {
                disableCallerIdBlocking()
            }
            adapter.selectedNumber == anonymousNumber -> {
                blockAnonymousAlways()
            }
            else -> {
                onSelectDurationClicked()
            }
        }
        dismiss()
    }

    private fun onSelectDurationClicked() {
        showDurationDialog(requireContext())
    }

    private fun blockAnonymousAlways() {
        // Anonymous means the caller ID number is disabled but the always flag is set;
        // BlockCallerId(true, false) is posted before the number is saved.
        viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply()
        viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", true).apply()
        EventBus.getDefault().post(PwEvents.BlockCallerId(true, false))
        saveCallerIdNumber()
    }

    private fun disableCallerIdBlocking() {
        viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply()
        // apply updates the in-memory preferences at once, so this refresh already sees the
        // disabled flag.
        viewModel.settings.refresh()
        saveCallerIdNumber()
    }

    private fun registerEventBus() {
        // The isRegistered check is needed because EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * The two choices differ only in CALLER_ID_NUMBER_ALWAYS. Each lifts any anonymous block,
     * enables the caller ID number, refreshes settings and saves adapter.selectedNumber. Cancel
     * saves nothing.
     */
    private fun showDurationDialog(context: Context) {
        androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialog)
            .setCancelable(true)
            .setTitle(R.string.caller_id_duration)
            .setMessage(R.string.caller_id_always)
            .setPositiveButton(R.string.always) { _, _ ->
                liftAnonymousBlock(context)
                viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", true).apply()
                viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", true).apply()
                viewModel.settings.refresh()
                saveCallerIdNumber()
            }
            .setNegativeButton(R.string.one_time) { _, _ ->
                liftAnonymousBlock(context)
                viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", true).apply()
                viewModel.preferences.edit().putBoolean("CALLER_ID_NUMBER_ALWAYS", false).apply()
                viewModel.settings.refresh()
                saveCallerIdNumber()
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                dismiss()
            }
            .show()
    }

    private fun liftAnonymousBlock(context: Context) {
        // Acts only when the stored number equals the anonymous label. It clears the blocked state
        // on the dashboard response and posts an unblock event and a refresh event; otherwise it
        // changes nothing.
        if (viewModel.preferences.getString("CALLER_ID_NUMBER", "") == context.getString(R.string.anonymous)) {
            viewModel.dashboardResponse?.setCallerIdBlocked(false)
            EventBus.getDefault().post(PwEvents.BlockCallerId(false, false))
            EventBus.getDefault().post(CallerIdRefreshEvent())
        }
    }

    private fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered on the main thread because the handler changes view visibility and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(callerIdNumbersResponse: CallerIdNumbersResponse?) {
        Logger.log(TAG, "callerIdNumbersResponse: $callerIdNumbersResponse")
        // A null or failed response leaves the list and its visibility as they were.
        if (callerIdNumbersResponse == null || !callerIdNumbersResponse.isSuccess()) {
            return
        }
        val noCallerIdTextView = dialogView?.findViewById<TextView>(R.id.noCallerIdTextView)
        val callerIdRecyclerView = dialogView?.findViewById<RecyclerView>(R.id.callerIdRecyclerView)
        // Visibility is decided from rows already present, before the fetched numbers are
        // inserted. For example, with only the profile row present, the list is visible and the
        // empty text is hidden.
        if (adapter.getItemCount() == 0) {
            noCallerIdTextView?.run { visibility = View.VISIBLE }
            callerIdRecyclerView?.run { visibility = View.GONE }
        } else {
            noCallerIdTextView?.run { visibility = View.GONE }
            callerIdRecyclerView?.run { visibility = View.VISIBLE }
        }
        val phoneNumbers: MutableList<PhoneNumber> = ArrayList()
        for (numberToNameMap in callerIdNumbersResponse.getNumbers()) {
            // Each map in the response is read as one pair; only its first entry is used, with the
            // key as number and the value as name.
            val entry = numberToNameMap.entries.toTypedArray()[0]
            val phoneNumber = PhoneNumber(entry.key, entry.value)
            phoneNumbers.add(phoneNumber)
            Logger.log(TAG, "phoneNumber: $phoneNumber")
        }
        adapter.insertOtherNumbers(phoneNumbers)
    }

    private fun saveCallerIdNumber() {
        // Every save path ends here, after its flags are written: the selection is stored, then
        // CallerIdNumberChanged(true) is posted.
        viewModel.preferences.edit().putString("CALLER_ID_NUMBER", adapter.selectedNumber).apply()
        EventBus.getDefault().post(PwEvents.CallerIdNumberChanged(true))
    }
}
