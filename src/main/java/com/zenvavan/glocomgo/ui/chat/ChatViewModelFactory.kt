/*
 * Creates view models for ViewModelProvider from the chat repository and profile given at
 * construction; only SessionListViewModel is supported, and every other class throws
 * IllegalArgumentException.
 */
package com.zenvavan.glocomgo.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.chat.ChatRepository
import com.zenvavan.glocomgo.pw.model.Profile

class ChatViewModelFactory(
    private val chatDao: ChatRepository,
    private val profile: Profile
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of SessionListViewModel, which
        // is why the unchecked cast to T holds.
        if (modelClass.isAssignableFrom(SessionListViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SessionListViewModel(
                chatDao,
                profile
            ) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
