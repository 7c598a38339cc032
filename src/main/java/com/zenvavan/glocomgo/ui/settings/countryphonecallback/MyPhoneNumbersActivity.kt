/*
 * Shows the user's stored callback phone numbers in a reorderable list and lets them add, edit,
 * reorder and delete entries. A Room LiveData query fills the adapter. Edits, deletes and the
 * final list are sent out as PwEvents over the default EventBus. A CallbackPhonesChangedEvent
 * coming back closes whichever dialog started the change, and the numberUpdated and
 * deleteRequested flags are the state linking a dialog action to that reply. Edit mode starts from
 * the intent extra, and the Edit and Done menu items then toggle it and swap which menu items are
 * visible.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.callback.CallbackNumberAdapter
import ui.callback.CallbackPhoneNumber
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import app.binding.EditPhoneNumbersBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.AppLogger
import app.util.AppUtils
import app.util.PermissionUtils
import app.util.PhoneInfo

class MyPhoneNumbersActivity
    : AppCompatActivity(R.layout.activity_edit_phone_numbers), CallbackNumberAdapter.OnStartDragListener2, CallbackNumberAdapter.CallbackNumberClickListener {

    private lateinit var binding: EditPhoneNumbersBinding

    private var toolbar: Toolbar? = null

    // Set once an edited list has been posted; onEvent dismisses the edit dialog only while this
    // is true, then clears it.
    var numberUpdated = false
    // Set when a delete request is sent, so that onEvent closes the delete dialog only after a
    // change event follows that request.
    var deleteRequested = false
    private var editDialog: AlertDialog? = null
    private var deleteDialog: AlertDialog? = null

    // The activity serves as both the drag-start listener and the click listener for the adapter.
    val adapter: CallbackNumberAdapter = CallbackNumberAdapter(this, this)
    private val callbackPhoneNumberDao = App.roomDb.callbackPhoneNumberDao
    // Built at construction time but attached to the list only in setupRecyclerView.
    private val itemTouchHelper = ItemTouchHelper(createDragCallback())

    private fun startAddNumber() {
        val phoneNumber = readPhoneNumberFromSim()
        startActivity(AddPhoneNumberActivity.newIntentWithCountryCode(baseContext, phoneNumber))
    }

    // Allows dragging in all four directions and no swiping, since the swipe flags are 0, so
    // onSwiped never fires.
    private fun createDragCallback() = object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0
    ) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Positions are read at the moment of each move; dragging the first row over the third
            // gives fromPos 0 and toPos 2.
            val fromPos = viewHolder.adapterPosition
            val toPos = target.adapterPosition
            // move item in `fromPos` to `toPos` in adapter.
            adapter.moveItem(fromPos, toPos)
            // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the
            // dragged row.
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        // Long-press drag is off, so a drag starts only when the adapter calls onStartDrag2.
        override fun isLongPressDragEnabled(): Boolean = false
    }

    // Switches between the two empty-state text views and the list, so either the texts or the
    // list is visible, never both.
    private fun updateEmptyState(empty: Boolean) =
        if (empty) {
            findViewById<TextView>(R.id.noAddedNumber).visibility = View.VISIBLE
            findViewById<TextView>(R.id.noAddedNumberText).visibility = View.VISIBLE
            binding.callbackNumbersList.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.noAddedNumber).visibility = View.GONE
            findViewById<TextView>(R.id.noAddedNumberText).visibility = View.GONE
            binding.callbackNumbersList.visibility = View.VISIBLE
        }

    private fun setupRecyclerView() {
        // Defaults to false when the extra is absent, that is, when the intent was not built by
        // createIntent.
        val isEditEnabled = intent.getBooleanExtra(EXTRA_IS_EDIT_ENABLED, false)
        adapter.editMode = isEditEnabled
        binding.callbackNumbersList.layoutManager = LinearLayoutManager(baseContext)
        binding.callbackNumbersList.adapter = adapter
        itemTouchHelper.attachToRecyclerView(binding.callbackNumbersList)
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.activity_module_toolbar)
        toolbar?.setTitle(R.string.my_phone_numbers)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun setupAddButton() {
        binding.addNumberButton.setOnClickListener {
            startAddNumber()
        }
    }

    private fun observePhoneNumbers() {

        //load stored callback numbers
        callbackPhoneNumberDao
                .observeAll()
                .observe(this) {
                    updateEmptyState(it.size == 0) //show/hide no callback numbers
                    adapter.items = it
                }

    }

    // Picks READ_PHONE_NUMBERS above API level O and READ_PHONE_STATE otherwise. Without that
    // permission it returns an empty string. The returned value is PhoneInfo.getSimCountryCode,
    // and AddPhoneNumberActivity receives it as the country code.
    private fun readPhoneNumberFromSim(): String {
        val permissionRequired: String
        permissionRequired =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
                Manifest.permission.READ_PHONE_NUMBERS
            else Manifest.permission.READ_PHONE_STATE

        return if (PermissionUtils.hasPermission(baseContext, permissionRequired)) {
            PhoneInfo.getSimCountryCode(baseContext)
        } else ""
    }

    companion object {
        private const val EXTRA_IS_EDIT_ENABLED = "EXTRA_IS_EDIT_ENABLED"

        /**
         * The only place here that sets EXTRA_IS_EDIT_ENABLED; both setupRecyclerView and
         * onCreateOptionsMenu read it back.
         */
        fun createIntent(context: Context, isEditEnabled: Boolean): Intent {
            val intent = Intent(context, MyPhoneNumbersActivity::class.java)
            intent.putExtra(EXTRA_IS_EDIT_ENABLED, isEditEnabled)
            return intent
        }
    }

    override fun onStartDrag2(viewHolder: RecyclerView.ViewHolder) {
        AppLogger.log(javaClass.simpleName, "onStartDrag()")
        // Hands the row to ItemTouchHelper, which then calls onMove each time the row crosses
        // another.
        itemTouchHelper.startDrag(viewHolder)
    }

    private fun showDeleteDialog(callbackNumber: CallbackPhoneNumber) {
        deleteDialog = AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.really_delete_number)
                .setMessage(getString(R.string.number_will_be_deleted_confirmation, callbackNumber.phoneNumber))
                .setPositiveButton(R.string.delete) { _, _ -> }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
                .create()

        deleteDialog?.show()

        // The positive button's listener is replaced after show(), because getButton returns null
        // before then. This drops the builder's auto-dismiss, so the dialog stays open until
        // onEvent closes it.
        deleteDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { confirmDelete(callbackNumber) }
    }

    private fun confirmDelete(callbackNumber: CallbackPhoneNumber) {
        // When offline, only a toast is shown and the dialog stays open for another try.
        if (!App.getInstance().connectionStatus.isConnected()) {
            Toast.makeText(baseContext, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
        } else {
            deleteRequested = true

            val callbackNumberDao = App.roomDb.callbackPhoneNumberDao
            // The removal result is reported through the default EventBus passed in here.
            callbackNumberDao.removePwProxyCallbackNumber(callbackNumber, EventBus.getDefault())
        }
    }

    override fun onRemove(callbackNumber: CallbackPhoneNumber) {
        showDeleteDialog(callbackNumber)
    }

    // A new dialog is built on every call and kept in editDialog so onEvent can dismiss it.
    private fun showEditDialog(callbackPhoneNumber: CallbackPhoneNumber) {
        editDialog = AlertDialog.Builder(this, R.style.AlertDialog).create()
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_number, null)
        val labelInput: EditText = view.findViewById(R.id.dialog_edit_number_label)
        val numberInput: EditText = view.findViewById(R.id.dialog_edit_number_number)

        labelInput.setText(callbackPhoneNumber.label)
        numberInput.setText(callbackPhoneNumber.phoneNumber)
        view.findViewById<View>(R.id.dialog_edit_number_ok).setOnClickListener {
            val isOnline = App.getInstance().connectionStatus.isConnected()
            if (!isOnline) {
                Toast.makeText(baseContext, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
            } else {
                val label = labelInput.text.toString()
                val number = numberInput.text.toString()

                // Both fields must be non-empty; the first empty field gets an error and the
                // dialog stays open.
                if (label.isEmpty()) {
                    labelInput.error = getString(R.string.label_field_neccessary)
                    return@setOnClickListener
                }
                if (number.isEmpty()) {
                    numberInput.error = getString(R.string.label_field_neccessary)
                    return@setOnClickListener
                }

                CallbackPhoneNumber(number, label, callbackPhoneNumber.countryFlagRes).id = callbackPhoneNumber.id

                // The DAO read of all numbers runs on the disk IO executor, off the main thread.
                App.getInstance().executors.diskIO().execute {
                    val activeNumbers = App.roomDb.callbackPhoneNumberDao.all

                    // Check if we already added that number
                    val duplicateNumber = activeNumbers.any { it.phoneNumber == number  && it.id != callbackPhoneNumber.id }

                    if (duplicateNumber) {
                            // The error is set through the main-thread executor because views may
                            // only be touched on the UI thread.
                            App.getInstance().executors.mainThread().execute {
                                numberInput.error = baseContext.getString(R.string.could_not_update_number_present)
                            }
                            return@execute
                        }

                    // The edit is applied to the entry in the freshly loaded list whose id
                    // matches, and that whole list is posted as SetPhoneNumbers; if no id matches,
                    // the list is posted unchanged.
                    activeNumbers.firstOrNull { it.id == callbackPhoneNumber.id }?.let {
                        it.label = label
                        it.phoneNumber = number
                    }
                    numberUpdated = true

                    EventBus.getDefault().post(PwEvents.SetPhoneNumbers(activeNumbers))
                }
            }
        }
        view.findViewById<View>(R.id.dialog_edit_number_cancel).setOnClickListener { editDialog?.dismiss() }
        editDialog?.setView(view)
        editDialog?.show()
        AppUtils.toggleKeyboard(this, numberInput)
    }

    // Delivered on the main thread, so the dialog calls below run on the UI thread.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PwEvents.CallbackPhonesChangedEvent) {
        // Each dialog is closed only if it is showing and its own flag is set, so a change event
        // arriving without a pending action leaves an open dialog alone.
        if (editDialog != null && editDialog!!.isShowing && numberUpdated) {
            editDialog!!.dismiss()
            numberUpdated = false
        }

        if (deleteDialog != null && deleteDialog!!.isShowing && deleteRequested) {
            deleteDialog!!.dismiss()
            deleteRequested = false
        }
    }

    override fun onCall(callbackPhoneNumber: CallbackPhoneNumber) {
        showEditDialog(callbackPhoneNumber)
    }

    // When offline, the current list, including any drag reordering, is not posted, but back
    // navigation still goes ahead.
    override fun onBackPressed() {
        if (App.getInstance().connectionStatus.isConnected()) {
            EventBus.getDefault().post(PwEvents.SetPhoneNumbers(adapter.items))
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EditPhoneNumbersBinding.inflate(layoutInflater)
        val view: View = binding.root
        // Setting the binding root here replaces the layout given to the AppCompatActivity
        // constructor, so the binding's views are the ones shown.
        setContentView(view)

        setupToolbar()
        setupRecyclerView()
        setupAddButton()

        // Started after the adapter is attached, so the first emission lands in a list that is
        // already set up.
        observePhoneNumbers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_my_phone_numbers, menu)
        val itemAdd = menu.findItem(R.id.menu_item_add_number)
        val itemEdit = menu.findItem(R.id.menu_item_edit_number)
        val itemDone = menu.findItem(R.id.menu_item_done)

        if (itemAdd != null) {
            itemAdd.setOnMenuItemClickListener {
                startAddNumber()
                true
            }
        }
        if (itemEdit != null) {
            itemEdit.setOnMenuItemClickListener { item ->
                adapter.editMode = true
                setEditMode(true)

                true
            }
        }
        if (itemDone != null) {
            itemDone.setOnMenuItemClickListener { item ->
                AppLogger.log(javaClass.simpleName, "donePressed")
                adapter.editMode = false
                setEditMode(false)
                if (App.getInstance().connectionStatus.isConnected()) {
                    EventBus.getDefault().post(PwEvents.SetPhoneNumbers(adapter.items))
                }
                true
            }
        }

        // setEditMode reads the items through toolbar.menu, which is this same menu because
        // setupToolbar made the toolbar the support action bar.
        setEditMode(intent.getBooleanExtra(EXTRA_IS_EDIT_ENABLED, false))

        return super.onCreateOptionsMenu(menu)
    }

    // Done is shown only in edit mode, and Add and Edit only outside it. This relies on toolbar
    // having been set in onCreate before the menu exists.
    private fun setEditMode(editMode: Boolean) {
        val itemDone = toolbar!!.menu.findItem(R.id.menu_item_done)
        val itemAdd = toolbar!!.menu.findItem(R.id.menu_item_add_number)
        val itemEdit = toolbar!!.menu.findItem(R.id.menu_item_edit_number)
        if (editMode) {
            itemDone.isVisible = true
            itemAdd.isVisible = false
            itemEdit.isVisible = false
        } else {
            itemDone.isVisible = false
            itemAdd.isVisible = true
            itemEdit.isVisible = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registration happens in onStart and removal only here, so the activity keeps receiving
        // events while it is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button acts like back: it posts the current list when connected and then
            // finishes. The method returns true for every item, including any it does not handle.
            android.R.id.home -> {
                if (App.getInstance().connectionStatus.isConnected()) {
                    EventBus.getDefault().post(PwEvents.SetPhoneNumbers(adapter.items))
                }
                finish()
            }
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // The isRegistered check stops a repeated onStart from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }
}
