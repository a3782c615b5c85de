/*
 * Application start-up: sets up stored preferences, then gives the reminder scheduler its context,
 * before any screen runs.
 */
package net.fendeto.stockmanager

import android.app.Application
import net.fendeto.stockmanager.utils.NotificationHandler
import net.fendeto.stockmanager.utils.PrefManager

class StockApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PrefManager.init(this)
        NotificationHandler.init(this)
    }
}
