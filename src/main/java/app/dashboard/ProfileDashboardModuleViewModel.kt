/*
 * Turns each ProfileFlows stream into LiveData once, when the ViewModel is built, and hands out
 * those same LiveData objects from its accessors. Every observer of one value therefore shares a
 * single collection. asLiveData starts that collection when an observer becomes active and stops
 * it some time after the last one leaves.
 */
package app.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

/**
 * The profile module's view of the user's profile: each ProfileFlows stream as LiveData, so the
 * module can observe it under the fragment's view lifecycle.
 */
class ProfileDashboardModuleViewModel(profileFlows: ProfileFlows) : ViewModel() {

    private val avatarUrl = profileFlows.avatarUrl.asLiveData()
    private val extension = profileFlows.extension.asLiveData()
    private val userName = profileFlows.userName.asLiveData()
    private val statusCode = profileFlows.statusCode.asLiveData()
    private val presenceText = profileFlows.presenceText.asLiveData()
    private val presenceIcon = profileFlows.presenceIcon.asLiveData()

    fun avatarUrl(): LiveData<String> = avatarUrl
    fun extension(): LiveData<String> = extension
    fun userName(): LiveData<String> = userName
    fun statusCode(): LiveData<Int> = statusCode
    fun presenceText(): LiveData<String> = presenceText
    fun presenceIcon(): LiveData<Int> = presenceIcon
}
