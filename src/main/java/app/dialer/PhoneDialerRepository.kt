/*
 * Implements DialogController by forwarding most calls to an injected helper, a settings value or
 * a profile field, and builds the dialer's search results. loadItems merges up to three sources
 * into DialerSearchResult items: central phone book rows from solsaBexDao, extensions from
 * extensionDao, and device contacts read through the ContentResolver. Each item records the
 * character positions where the query matched its name and number. Extensions come first, sorted
 * by name, followed by central and local contacts sorted together by name. Several boolean getters
 * read the current value of a profile StateFlow, so they return a snapshot rather than following
 * later changes.
 */
package app.dialer

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.provider.ContactsContract
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.calls.CallbackDialogs
import app.call.CallUtils
import app.call.MakeCallDialogs
import app.chat.ExtensionDao2
import app.contacts2.ContactMapper
import app.contacts3.InsertContactUtil
import app.contacts4.ContactInfo
import app.notification.ConnectionStatus
import app.notification.NotificationHelper
import app.phone.PhoneUtils
import app.settings.PhoneNumber
import keytone.KeyToneListener
import app.util.AppUtils
import solsabex.SolsaBexDao
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.snetconnect.mobile6.R
import dialer.search.DialerSearchResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.yield
import numberentry.NumberEntry
import org.greenrobot.eventbus.EventBus

/**
 * Keeps no mutable state of its own; every answer comes from the constructor dependencies at the
 * moment of the call.
 */
class PhoneDialerRepository(
    private val connectionStatus: ConnectionStatus,
    private val sharedPreferences: SharedPreferences,
    private val phoneUtils: PhoneUtils,
    private val profile: Profile,
    private val makeCallUtils: CallUtils,
    private val callbackUtil: CallbackDialogs,
    private val makeCallDialogs: MakeCallDialogs,
    private val sendSmsMms: NumberEntry,
    private val insertContactUtil: InsertContactUtil,
    private val keyTonePlayer: KeyToneListener,
    private val eventBus: EventBus,
    private val commonNotificationsManager: NotificationHelper,
    private val solsaBexDao: SolsaBexDao,
    private val extensionDao: ExtensionDao2,
    private val contentResolver: ContentResolver
) : DialogController {

    override fun observeFlag(): StateFlow<Boolean> {
        return profile.callSettings.mutedFlow
    }


    override fun observeCount(): StateFlow<Int> {
        return profile.callSettings.userStateFlow
    }

    override fun isReady(): Boolean {
        return phoneUtils.isReady()
    }

    /**
     * Each flag gates one source, so with all of them off the result is an empty list. Central and
     * extension searches run whether or not searching is set, while the local phone book runs only
     * when searching and the device-contacts flag are both true. Example: query "12" against
     * extension "Ann" / "123" gives empty name positions and number positions [0, 1].
     */
    override suspend fun loadItems(
        query: String,
        searching: Boolean,
        context: Context,
        enable_extension_mobility: Boolean,
        enable_device_to_device_calling_contacts: Boolean,
        enable_central_phone_book: Boolean
    ): List<DialerSearchResult> {
        val extensions = mutableListOf<DialerSearchResult>()
        val contacts = mutableListOf<DialerSearchResult>()

        // 1. Central Phone Book Search
        // Dialer uses a contains match on the name (the DAO's LIKE '%' || query || '%')
        if (enable_central_phone_book) {
            val centralContacts = solsaBexDao.searchContactsForDialer(query)
            // A null fullName becomes "", which the filter then drops, so a central entry appears
            // only with both a name and a number. ContactMapper runs before the filter, so it also
            // runs for rows that are dropped.
            val centralResults = centralContacts.map { entity ->
                val androidContact = ContactMapper.toAndroidContact(entity, context)
                DialerSearchResult(
                    id = entity.contactId.toString(),
                    type = DialerSearchResult.ResultType.CENTRAL_PHONE_BOOK,
                    avatarUrl = null,
                    name = entity.fullName ?: "",
                    number = entity.number,
                    nameFoundCharactersPositions = findMatchIndices(query, entity.fullName ?: ""),
                    numberFoundCharactersPositions = findMatchIndices(query, entity.number),
                    extension = null,
                    contactInfo = androidContact
                )
            }.filter { it.name.isNotEmpty() && it.number.isNotEmpty() }

            contacts.addAll(centralResults)
        }

        // 2. Extension Search
        if (enable_extension_mobility) {
            // The query is wrapped in "*" wildcards to form a contains pattern for the DAO. After
            // mapping, entries equal to the user's own extension from profile.getExtension() are
            // removed, and the rest are sorted by name.
            val extensionsList = extensionDao.searchExtensions("*$query*").map { extension ->
                DialerSearchResult(
                    id = extension.userId,
                    type = DialerSearchResult.ResultType.EXTENSION,
                    avatarUrl = extension.avatar,
                    name = extension.name,
                    number = extension.extension,
                    nameFoundCharactersPositions = findMatchIndices(query, extension.name),
                    numberFoundCharactersPositions = findMatchIndices(query, extension.extension),
                    extension = extension,
                    contactInfo = null
                )
            }.filter {
                it.name.isNotEmpty() &&
                        it.number.isNotEmpty() &&
                        it.number != profile.getExtension()
            }.sortedWith(ByNameComparator())

            extensions.addAll(extensionsList)
        }

        // 3. Local Phone Book Search
        if (searching && enable_device_to_device_calling_contacts) {
            val localContacts = searchLocalPhonebook(query, context)
            contacts.addAll(localContacts)
        }

        // Extensions keep their own order and always precede contacts. Central and local contacts
        // are sorted together, so entries from both books interleave by name.
        return extensions + contacts.sortedWith(ByNameComparatorAlt())
    }


    // Collects every character index of text that lies inside a match of query
    private fun findMatchIndices(query: String, text: String): List<Int> {
        // Regex.escape makes the query literal, so "+1" or "." match only themselves. findAll
        // returns non-overlapping matches: "aa" in "aaa" gives positions [0, 1] only. An empty
        // query produces only empty matches, whose ranges contain no indices, so the list is
        // empty.
        val matcher = Regex(Regex.escape(query))
        val list = mutableListOf<Int>()
        matcher.findAll(text).forEach { match ->
            match.range.forEach {
                list.add(it)
            }
        }
        return list
    }

    private suspend fun searchLocalPhonebook(query: String, context: Context): List<DialerSearchResult> {
        val contacts = mutableListOf<DialerSearchResult>()
        // When the preference is on, the normalized number column is used in both the projection
        // and the GLOB selection, so matching and the displayed number come from the same column.
        // The flag defaults to false if it was never written.
        val isNormalized = sharedPreferences.getBoolean("NORMALIZE_CONTACT_NUMBERS", false)

        val numberField = if (isNormalized) ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        else ContactsContract.CommonDataKinds.Phone.NUMBER

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            numberField,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        )

        // SQLite GLOB is case-sensitive, so "ann" does not match "Ann". Because the query text
        // goes into the pattern unchanged, any *, ? or [ it contains act as GLOB wildcards.
        val selection =
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} GLOB ? OR $numberField GLOB ?"
        val selectionArgs = arrayOf("*$query*", "*$query*")
        val sortOrder = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"

        // Let other coroutines run before querying and between rows
        yield()
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // yield() before the query and on each row suspends at a cancellation point. If
                // the coroutine is cancelled, it throws CancellationException and the use block
                // closes the cursor.
                yield()
                // Columns are looked up by the names in the projection array, so each read depends
                // on the order of that array.
                val id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]))
                val name = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]))
                val num = cursor.getString(cursor.getColumnIndexOrThrow(projection[2]))
                val uri = cursor.getString(cursor.getColumnIndexOrThrow(projection[3]))
                val type = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4]))

                val nId = cursor.getString(cursor.getColumnIndexOrThrow(projection[5]))
                val pNType = AppUtils.getPhoneTypeLabel(context, type)

                // Rows with a null name or number are skipped. contactId receives the phone row's
                // _ID, while CONTACT_ID (nId) is used only for the email lookup below.
                if (name != null && num != null) {
                    val contactInfo = ContactInfo()
                    contactInfo.contactId = id.toLong()
                    contactInfo.name = name
                    contactInfo.number = num
                    contactInfo.avatarUri = uri
                    contactInfo.numberType = pNType
                    contactInfo.addPhoneNumber(PhoneNumber(num, pNType))

                    val eProjection =
                        arrayOf(ContactsContract.CommonDataKinds.Email.DATA)
                    // One email query runs for each matching phone row and adds every address of
                    // the owning contact. A contact with two matching numbers therefore yields two
                    // results, each carrying the same emails.
                    contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        eProjection,
                        "${ContactsContract.CommonDataKinds.Email.CONTACT_ID} = $nId",
                        null,
                        null
                    )?.use { cursor2 ->
                        while (cursor2.moveToNext()) {
                            contactInfo.addEmail(cursor2.getString(
                                cursor2.getColumnIndex(eProjection[0])
                            ))
                        }
                    }

                    val item = DialerSearchResult(
                        id = id,
                        type = DialerSearchResult.ResultType.LOCAL_PHONE_BOOK,
                        avatarUrl = uri,
                        name = name,
                        number = num,
                        nameFoundCharactersPositions = findMatchIndices(query, name),
                        numberFoundCharactersPositions = findMatchIndices(query, num),
                        extension = null,
                        contactInfo = contactInfo
                    )
                    contacts.add(item)
                }
            }
        }
        return contacts
    }

    /**
     * compareValues puts a null name before a non-null one and otherwise uses String.compareTo,
     * which is case-sensitive: "Zoe" sorts before "adam".
     */
    class ByNameComparatorAlt : Comparator<DialerSearchResult> {
        override fun compare(p1: DialerSearchResult?, p2: DialerSearchResult?): Int {
            return compareValues(p1?.name, p2?.name)
        }

    }

    /**
     * Orders the extension list with the same rule as ByNameComparatorAlt.
     */
    class ByNameComparator : Comparator<DialerSearchResult> {
        override fun compare(p1: DialerSearchResult?, p2: DialerSearchResult?): Int {
            return compareValues(p1?.name, p2?.name)
        }

    }


    override fun getConfig(): ConnectionStatus {
        return connectionStatus
    }

    /**
     * Reads speakerOnFlow's value at the moment of the call.
     */
    override fun isVisible(): Boolean {
        return observeState().value
    }

    /**
     * Reads availableFlow's value at the moment of the call.
     */
    override fun isSupported(): Boolean {
        return observeReady().value
    }

    /**
     * Returns false when the preference key was never written.
     */
    override fun isDismissible(): Boolean {
        return sharedPreferences.getBoolean("useCallbackAlways", false)

    }

    /**
     * Reads the DIALPAD_TONES preference and returns false when the key is absent.
     */
    override fun isCancelable(): Boolean {
        return sharedPreferences.getBoolean("DIALPAD_TONES", false)

    }

    override fun isChecked(): Boolean {
        return profile.filedSmsNumber.isEmpty()
    }

    override fun getTitle(): String {
        return profile.cmdVoicemail
    }

    override fun isLoading(): Boolean {
        // Reads cameraOnFlow's value at the moment of the call.
        return observeEnabled().value
    }

    /**
     * With call history enabled, clearing missed calls is left to whatever receives the posted
     * MarkMissedCallSeen event. Otherwise the notifications are cancelled here, and the
     * missed-call count is set to zero and persisted with save().
     */
    override fun reset() {
        if (profile.isCallHistoryEnabled) {
            eventBus.post(PwEvents.MarkMissedCallSeen())
        } else {
            commonNotificationsManager.cancelMissedCallNotifications()
            profile.setMissedCallCount(0).save()
        }
    }


    override fun getSettings(): KeyToneListener {
        return keyTonePlayer
    }

    override fun observeEnabled(): StateFlow<Boolean> {
        return profile.callSettings.cameraOnFlow
    }

    override fun isAllowed(): Boolean {
        return phoneUtils.isAllowed()
    }

    override fun observeReady(): StateFlow<Boolean> {
        return profile.callSettings.availableFlow
    }

    override fun isBlocked(): Boolean {
        return profile.formattedNumber.isNotEmpty()
    }

    override fun observeState(): StateFlow<Boolean> {
        return profile.callSettings.speakerOnFlow
    }


    override fun showFragment(
        context: Context,
        fragmentManager: FragmentManager,
        number: String
    ) {

        // Each call creates new change and validate listeners from the same NumberEntry and passes
        // them to sendSms with the number.
        sendSmsMms.sendSms(
            number,
            context,
            fragmentManager,
            sendSmsMms.createChangeListener(context),
            sendSmsMms.createValidateListener(context)
        )
    }

    override fun showAlert(context: Context, number: String) {
        // Readiness and the logged-in state are sampled at the moment the call is placed, with an
        // empty third argument and forceLocal set to false.
        makeCallUtils.makeCall(
            context, number, "",
            forceLocal = false, isReady = phoneUtils.isReady(), isLoggedOn = !profile.isLoggedOut()
        )
    }

    override fun showInfo(context: Context, number: String) {
        var intent: Intent
        // Only ActivityNotFoundException is caught: when no app can handle the insert-contact
        // intent, a short toast is shown instead.
        try {
            intent = insertContactUtil.createInsertIntent(
                number
            )


            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_app_for_action, Toast.LENGTH_SHORT).show()
        }
    }

    override fun getMessage(): String {
        return profile.lastDialedCallee
    }

    override fun showMessage(context: Context, number: String) {
        // Hands the number to the callback call path together with callbackUtil, an empty third
        // argument and false.
        makeCallUtils.makeCallWithCallback(
            context, callbackUtil, number,
            "", false
        )
    }

    override fun showConfirmDialog(
        context: Context,
        negativeSideEffect: DialogInterface.OnClickListener,
        positiveSideEffect: DialogInterface.OnClickListener
    ) {
        // Passes both listeners unchanged to makeCallDialogs, which decides which one runs.
        makeCallDialogs.showConfirmDialog(
            context, negativeSideEffect, positiveSideEffect
        )
    }
}
