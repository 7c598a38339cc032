/*
 * Exposes the phone dialer screen's state as LiveData and sends dial, search and dialog actions on
 * to the DialogController repository. The init block collects the repository's flows into
 * LiveData, and an Observer registered on repository.config recomputes the call button state on
 * each notification. Contact search runs on a dedicated single-thread scope, and each new search
 * cancels the previous job. onCleared must unregister the observer and cancel that scope, because
 * neither is tied to viewModelScope.
 */
package com.zenvavan.glocomgo.ui.phone.dialer

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dialer.DialogController
import app.util.Logger
import app.util.PermissionUtils
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity
import dialer.search.DialerSearchResult
import dialer.search.DialerSearchResult.ResultType.LOCAL_PHONE_BOOK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import keytone.KeyToneListener
import java.util.Observable
import java.util.Observer

class PhoneDialerViewModel(private val repository: DialogController) : ViewModel() {
    /**
     * Registered in init and removed in onCleared; the same instance must be kept so
     * deleteObserver can match it.
     */
    private val callStateObserver = ConnectionObserver()
    /**
     * Holds the latest search so callNumber can cancel it before starting the next.
     */
    private var searchJob: Job? = null
    fun getDialerSettings(): KeyToneListener = repository.settings

    /**
     * Reads CONNECTED until the first config notification runs updateCallState.
     */
    private val mutableCallState = MutableLiveData<DialerView.CallButtonState>(DialerView.CallButtonState.CONNECTED)
    val callState: LiveData<DialerView.CallButtonState> = mutableCallState

    val dialedNumber: String
        get() = repository.message

    val selfNumber: String
        get() = repository.title

    private val mutableConnectionAvailable = MutableLiveData<Boolean>(false)
    val connectionAvailable: LiveData<Boolean> = mutableConnectionAvailable

    private val mutableContacts = MutableLiveData<List<DialerSearchResult>>(emptyList())
    val dialerSearchResult: LiveData<List<DialerSearchResult>> = mutableContacts

    private val mutableBadgeText = MutableLiveData<String>("")
    val missedCallsCount: LiveData<String> = mutableBadgeText

    private val mutableDialEnabled = MutableLiveData<Boolean>(true)
    val dialEnabled: LiveData<Boolean> = mutableDialEnabled

    /**
     * A single named thread, so searches do not run in parallel; it is cancelled explicitly in
     * onCleared.
     */
    private val contactSearchScope = CoroutineScope(newSingleThreadContext("contactSearchCoroutineScope"))

    private val mutableCallbackEnabled = MutableLiveData<Boolean>(true)
    val callbackEnabled: LiveData<Boolean> = mutableCallbackEnabled

    private val mutableCallbackVisible = MutableLiveData<Boolean>(true)
    val callbackVisible: LiveData<Boolean> = mutableCallbackVisible

    private val mutableRedialEnabled = MutableLiveData<Boolean>(true)
    val redialEnabled: LiveData<Boolean> = mutableRedialEnabled

    init {
        repository.config.addObserver(callStateObserver)

        // Each collector uses postValue, so it works on whatever thread the flow emits on; these
        // jobs end with viewModelScope.
        viewModelScope.launch {
            repository.observeFlag().collect { item -> mutableConnectionAvailable.postValue(item) }
        }

        viewModelScope.launch {
            repository.observeCount().collect { item ->
                val text = when {
                    // The badge maps counts to text: 0 or negative gives "", 12 gives "9+", 5
                    // gives "5".
                    item <= 0 -> ""
                    item > 9 -> "9+"
                    else -> item.toString()
                }
                mutableBadgeText.postValue(text)
            }
        }

        viewModelScope.launch {
            repository.observeState().collect { item -> mutableCallbackEnabled.postValue(item) }
        }

        viewModelScope.launch {
            repository.observeEnabled().collect { item -> mutableCallbackVisible.postValue(item) }
        }

        viewModelScope.launch {
            repository.observeReady().collect { item -> mutableRedialEnabled.postValue(item) }
        }
    }

    fun endCall() {
        repository.reset()
    }

    fun callNumber(
        context: Context, dialedNumber: String,
        searchLocalContacts: Boolean = repository.isVisible(),
        searchServerContacts: Boolean = repository.isLoading(),
        doSearchAction: Boolean = repository.isSupported()
    ) {
        // Cancels the previous search so a newer keystroke replaces it.
        searchJob?.cancel()
        searchJob = contactSearchScope.launch {
            var searchTerm: String

            // With fewer than two characters the list is cleared and nothing is searched.
            if (dialedNumber.length < 2) {
                mutableContacts.postValue(emptyList())
                return@launch
            } else {
                // each dial pad key matches its digit and the letters printed on it
                searchTerm = ""
                // Builds one character class per key, so "23" becomes "[abcABC2][defDEF3]";
                // characters not listed add nothing.
                for (c in dialedNumber) {
                    searchTerm += when (c) {
                        '0' -> "[+0]"
                        '1' -> "[1]"
                        '2' -> "[abcABC2]"
                        '3' -> "[defDEF3]"
                        '4' -> "[ghiGHI4]"
                        '5' -> "[jklJKL5]"
                        '6' -> "[mnoMNO6]"
                        '7' -> "[pqrsPQRS7]"
                        '8' -> "[tuvTUV8]"
                        '9' -> "[wxyzWXYZ9]"
                        '*' -> "[*]"
                        '#' -> "[#]"
                        '+' -> "[+]"
                        else -> ""
                    }
                }
            }

            // Input made only of unlisted characters, e.g. "ab", leaves the term empty and clears
            // the results.
            if (searchTerm.isEmpty()) {
                mutableContacts.postValue(emptyList())
                Logger.debug(TAG, "Search performed for $searchTerm")
                return@launch
            }

            //checking to see if the user has given READ_CONTACTS permission
            val permissionGranted = PermissionUtils.hasPermission(context, android.Manifest.permission.READ_CONTACTS)
            //performing the new contact list update
            val updatedContacts = repository.loadItems(
                searchTerm, permissionGranted, context,
                searchLocalContacts, searchServerContacts, doSearchAction
            )
            mutableContacts.postValue(updatedContacts)
            // Dialing is disabled when a local phone book result has exactly the dialed number,
            // e.g. "1234" matching a contact numbered "1234"; otherwise it is enabled.
            mutableDialEnabled.postValue(updatedContacts.find {
                it.type == LOCAL_PHONE_BOOK && it.number == dialedNumber
            } == null)

            Logger.debug(TAG, "Search performed for $searchTerm")
        }
    }

    /**
     * Returns false without showing anything when repository.isChecked() is true; otherwise it
     * shows the fragment and returns true.
     */
    fun tryShowFragment(context: Context, fragmentManager: FragmentManager, number: String): Boolean {
        if (repository.isChecked())
            return false

        repository.showFragment(context, fragmentManager, number)
        return true
    }

    /**
     * The confirm dialog's click handler opens the country picker.
     */
    fun showCountryPrompt(context: Context) {
        repository.showConfirmDialog(context, null) { dialog, which ->
            openCountryPicker(
                context,
                dialog,
                which
            )
        }
    }

    /**
     * Starts CountryAndPhoneActivity from the given context.
     */
    private fun openCountryPicker(context: Context, dialog: DialogInterface, which: Int) {
        val intent = Intent(context, CountryAndPhoneActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Checks are in priority order: not ready gives DISCONNECTED; callback available with
     * isDismissible gives CALLBACK even when registered; registered gives CONNECTED; callback
     * alone gives CALLBACK. Example: registered, callback available, not dismissible gives
     * CONNECTED.
     */
    fun updateCallState(o: Observable?, arg: Any?) {
        val b2 = repository.config.isRegistered
        val b1 = repository.config.isCallbackAvailable
        val b3 = repository.isDismissible

        mutableCallState.postValue(when {
            !repository.isReady -> DialerView.CallButtonState.DISCONNECTED
            b1 && b3 -> DialerView.CallButtonState.CALLBACK
            b2 -> DialerView.CallButtonState.CONNECTED
            b1 -> DialerView.CallButtonState.CALLBACK
            else -> DialerView.CallButtonState.DISCONNECTED
        })
    }

    fun placeCall(context: Context, number: String) {
        repository.showInfo(context, number)
    }

    fun canDial(): Boolean {
        return repository.isCancelable
    }

    /**
     * Outcome of dial, which the caller uses to decide what to show.
     */
    enum class DialResult2 {
        SUCCESS, NUMBER_EMPTY, NO_NETWORK, CALLBACK_NO_NUMBER
    }

    /**
     * Checks in order: an empty number, then readiness, then the callback case. CALLBACK_NO_NUMBER
     * needs callback availability, either dismissible or unregistered, isAllowed and not
     * isBlocked. Otherwise it shows a message when online or an alert when offline, and both
     * return SUCCESS. Example: registered, callback available, not dismissible, online gives
     * showMessage and SUCCESS.
     */
    fun dial(context: Context, number: String, isOnline: Boolean): DialResult2 {
        if (number.isEmpty()) return DialResult2.NUMBER_EMPTY
        if (!repository.isReady) return DialResult2.NO_NETWORK

        val b = repository.config.isRegistered
        val c = repository.config.isCallbackAvailable
        val c2 = repository.isDismissible

        return when {
            c && (c2 || !b) && repository.isAllowed && !repository.isBlocked -> DialResult2.CALLBACK_NO_NUMBER
            isOnline -> {
                repository.showMessage(context, number)
                DialResult2.SUCCESS
            }
            else -> {
                repository.showAlert(context, number)
                DialResult2.SUCCESS
            }
        }
    }

    /**
     * Removes the config observer and stops the search thread's scope; viewModelScope is cancelled
     * by the ViewModel itself.
     */
    override fun onCleared() {
        repository.config.deleteObserver(callStateObserver)
        contactSearchScope.cancel()
        super.onCleared()
    }

    /**
     * Declared inner so it can call updateCallState on the owning ViewModel for every config
     * notification.
     */
    inner class ConnectionObserver: Observer {
        override fun update(o: Observable?, arg: Any?) {
            updateCallState(o, arg)
        }
    }

    companion object {
        const val TAG = "PhoneDialerViewModel"
    }
}
