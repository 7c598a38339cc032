/*
 * Lazily builds one DevicesRepository from the app, the event bus and the app_name string of the
 * com.masoudss.lib resource class.
 */
package com.zenvavan.glocomgo

import app.settings.DevicesRepository
import org.greenrobot.eventbus.EventBus

class ServiceProvider(app: App, eventBus: EventBus) {
    val service: DevicesRepository by lazy {
        DevicesRepository(app, eventBus, app.getString(com.masoudss.lib.R.string.app_name))
    }
}
