/*
 * Builds and posts the reminder when its broadcast arrives, first creating the notification
 * channel where the platform needs one.
 */
package net.fendeto.stockmanager.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.ui.LoginActivity

private const val CHANNEL_ID = "daily_reminder"
/**
 * A fixed id means each day's reminder replaces one still on screen instead of stacking.
 */
private const val NOTIFICATION_ID = 200

/** Shows the daily reminder notification; tapping it opens LoginActivity. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val open = PendingIntent.getActivity(context, 0, Intent(context, LoginActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O on; repeating the call with the same id keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Daily reminder", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Auto-cancel removes the notification once it is tapped, and the content intent opens the
        // login screen.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Stock Inventory Manager")
            .setContentText("Remember to record today's stock and sales")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
