/*
 * Supplies the dashboard's side effects. It asks for a dashboard data fetch over the event bus,
 * and it stores contact details picked through an intent into the recents table in the background.
 */
package app.dashboard2

import android.content.Intent
import app.chat.RecentDao
import app.contacts3.ContactLookup
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class DashboardFragmentRepository(private val app: App, private val recentDao: RecentDao) {

	fun syncDashboardData() {
		// With no network the request is silently skipped.
		if (app.isNetworkAvailable) {
			EventBus.getDefault().post(PwEvents.FetchDashboardData())
		}
	}

	/**
	 * Runs on the IO dispatcher in GlobalScope, so the write is not cancelled along with the view
	 * model.
	 */
	fun updateRecentContact(data: Intent) = GlobalScope.launch(Dispatchers.IO) {
		val contactLookup = ContactLookup()
		// An intent without a data URI, or one that matches no contact, changes nothing.
		data.data?.let { uri ->
			val lookup = contactLookup.findContact(app, uri)

			lookup?.let {
				recentDao.updateRemoteInfo(it.name, it.avatarUri, it.number)
			}
		}
	}
}
