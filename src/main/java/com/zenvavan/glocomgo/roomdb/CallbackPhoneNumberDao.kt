/*
 * Gives Room access to the callback_phone_number table, with wrappers that run the suspend writes
 * on Dispatchers.IO through GlobalScope and return the launched Job. Selection is kept by clearing
 * every selected flag before setting one row's flag. A whole list is swapped by deleting all rows
 * before inserting the new ones.
 */
package com.zenvavan.glocomgo.roomdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ui.callback.CallbackPhoneNumber
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

@Dao
interface CallbackPhoneNumberDao {

    @Query("SELECT COUNT(*) FROM callback_phone_number")
    fun observeCount(): LiveData<Int>

    @get:Query("SELECT * FROM callback_phone_number")
    val all: List<CallbackPhoneNumber>

    @Query("UPDATE callback_phone_number SET selected = 0")
    suspend fun clearAll()

    @Query("UPDATE callback_phone_number SET selected = 1 WHERE id = :id")
    suspend fun changeCallbackPhoneNumber(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceAll(callbackPhoneNumbers: List<CallbackPhoneNumber>)

    @Query("SELECT * FROM callback_phone_number")
    fun observeAll(): LiveData<List<CallbackPhoneNumber>>


    @Query("SELECT * FROM callback_phone_number WHERE phone_number=:number limit 1")
    fun findByNumber(number: String): CallbackPhoneNumber?

    @Query("DELETE FROM callback_phone_number")
    suspend fun deleteAll()


    fun deleteAllAsync() = GlobalScope.launch(Dispatchers.IO) {
        deleteAll()
    }

    /**
     * Clearing first leaves at most the row with this id selected; if no row has that id, none
     * stays selected.
     */
    fun changeCallbackPhoneNumberAsync(id: Int) = GlobalScope.launch(Dispatchers.IO) {
        clearAll()
        changeCallbackPhoneNumber(id)
    }

    /**
     * Deleting first drops numbers absent from the new list; REPLACE then handles duplicate keys
     * within the list itself.
     */
    fun replaceCallbackPhoneNumbersAsync(list: List<CallbackPhoneNumber>) = GlobalScope.launch(Dispatchers.IO) {
        deleteAll()
        replaceAll(list)
    }

    /**
     * Clears the profile number when it is the one being removed, then posts the stored list minus
     * the first entry with the same phone number; no row is deleted from the table here.
     */
    fun removePwProxyCallbackNumber(callbackNumber: CallbackPhoneNumber, eventBus: EventBus) = GlobalScope.launch(Dispatchers.IO) {
        if (callbackNumber.phoneNumber == App.getInstance().profile.phoneNumber) {
            App.getInstance().profile.setPhoneNumber("") // revoke current callback control number
        }
        // remove from the list of callback numbers as well
        val callbackPhoneNumbers = all as MutableList<CallbackPhoneNumber>
        for (i in callbackPhoneNumbers.indices) {
            if (callbackPhoneNumbers[i].phoneNumber == callbackNumber.phoneNumber) {
                callbackPhoneNumbers.removeAt(i)
                break
            }
        }
        eventBus.post(PwEvents.SetPhoneNumbers(callbackPhoneNumbers))
    }
}
