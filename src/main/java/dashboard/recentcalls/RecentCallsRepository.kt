/*
 * Gathers what the recent-calls view model needs: a DAO flow of recent rows, the conference flow,
 * avatar hashes, and call helpers to which it forwards each action together with profile and
 * network flags read at call time. Beyond the flows built once at construction, it keeps no state
 * of its own.
 */
package dashboard.recentcalls

import android.content.Context
import androidx.fragment.app.Fragment
import app.call.AvatarHashes
import app.call.ConferencesManager
import app.call.CallUtils
import app.calls.CallbackDialogs
import app.chat.ConversationItem
import app.chat.Extension
import app.chat.RecentDao
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.recent.RecentCallHandler
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Conference
import com.zenvavan.glocomgo.pw.model.Profile
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.ConcurrentHashMap

class RecentCallsRepository(
	private val app: App,
	private val profile: Profile,
	private val avatarHashes: AvatarHashes,
	val extensions: ConcurrentHashMap<String, Extension>,
	private val recentDao: RecentDao,
	private val confManager: ConferencesManager,
	private val makeCallUtils: CallUtils,
	private val recentCallActions: RecentCallHandler,
	private val callBackUtil: CallbackDialogs,
	private val contextMenuUtilTitle: ContextMenuTitles,
	private val contextMenuUtilOption: ContextMenuUtil,
) {

	private val recentCallsLimit = 3

	val gson: Gson
		get() = app.gson

	/**
	 * Built once with a limit of 3, so every getRecentCalls call returns the same Flow object.
	 */
	private val groupedRecentCalls = recentDao.observeRecentsByType(recentCallsLimit)
	val conferences = confManager.conferenceState.flow

	fun getRecentCalls(): Flow<List<ConversationItem>> {
		return groupedRecentCalls
	}

	/**
	 * Value is profile.isDisableChat as it stands; only editAndCall passes it on, to the context
	 * menu.
	 */
	val isProfileCallingEnabled: Boolean get() = profile.isDisableChat

	/**
	 * These are getters, so network and login state are read afresh on each call rather than
	 * cached.
	 */
	val isAppFeatureEnabled: Boolean get() = app.isNetworkAvailable()

	val isProfileConferenceEnabled: Boolean get() = !profile.isLoggedOut

	// Type 3 is a dynamic conference
	fun makeCall(context: Context, recentCall: RecentCall, conferenceMap: Map<String, Conference>?) {
		// conferenceMap is nullable and is handed to the helper unchanged.
		makeCallUtils.makeCall(
			context,
			recentCall.number,
			recentCall.name,
			recentCall.type == 3,
			isAppFeatureEnabled,
			isProfileConferenceEnabled,
			conferenceMap
		)
	}

	// Types 2 and 3 are conferences
	fun startCall(context: Context, recentCall: RecentCall) {
		makeCallUtils.makeCallWithCallback(
			context,
			callBackUtil,
			recentCall.number,
			recentCall.name,
			recentCall.type == 2 || recentCall.type == 3
		)
	}

	fun getAvatarHash(extension: String): String? {
		return avatarHashes.hashFor(extension)
	}

	fun makeDirectCall(context: Context, recentCall: RecentCall, conferenceMap: Map<String, Conference>?) {
		// Copies emails into a new mutable list, so the info handler gets its own list rather than
		// the row's.
		recentCallActions.showInfo(
			context,
			recentCall.type == 3,
			recentCall.number,
			recentCall.emails.toMutableList(),
			conferenceMap
		)
	}

	/**
	 * Takes the stored ConversationItem rather than the display row, together with the shared
	 * extensions map.
	 */
	fun editAndCall(
		context: Context,
		fragment: Fragment,
		groupedRecentCall: ConversationItem,
		requestCode: Int,
		editAndCallCallback: RecentCallHandler.EditAndCallCallback
	) {
		recentCallActions.showContextMenu(
			context,
			fragment,
			groupedRecentCall,
			isProfileCallingEnabled,
			extensions,
			contextMenuUtilTitle,
			contextMenuUtilOption,
			requestCode,
			editAndCallCallback
		)
	}
}
