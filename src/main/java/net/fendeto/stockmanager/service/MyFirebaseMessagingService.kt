/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens LoginActivity when tapped. onMessageReceived takes the title and body from the data
 * payload when there is one, and otherwise from the notification payload, then passes them to
 * showNotification. Every notification is posted under the same id, so a new push replaces the one
 * already shown. On Android O and later, the channel is created again on each call before posting.
 * A refreshed registration token is saved in PrefManager and marked as new.
 */
package net.fendeto.stockmanager.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.ui.LoginActivity
import net.fendeto.stockmanager.utils.PrefManager

class MyFirebaseMessagingService : FirebaseMessagingService(){
    private val TAG = "FireBaseMessagingService"
    /**
     * The builder and the NotificationChannel must use the same id, or on O and later the
     * notification would point at a channel that was never created.
     */
    var NOTIFICATION_CHANNEL_ID = "net.fendeto.stockmanager"
    /**
     * A fixed id means each notify call replaces the previous notification instead of stacking a
     * new one.
     */
    val NOTIFICATION_ID = 100
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        var messageBody: String?
        var title: String?
        if (remoteMessage.data.size > 0) {
            title = remoteMessage.data.get("title")
            messageBody = remoteMessage.data.get("body")
            showNotification(applicationContext, title, messageBody)
        } else {
            title = remoteMessage.notification!!.title
            messageBody = remoteMessage.notification!!.body
            showNotification(applicationContext, title, messageBody)
        }

    }


    /**
     * Stores the token and sets the new-token flag in PrefManager before calling the superclass.
     */
    override fun onNewToken(token: String) {
        PrefManager.setToken(token)
        PrefManager.setNewToken(true)
        super.onNewToken(token)
    }

    fun showNotification(
        context: Context,
        title: String?,
        message: String?
    ) {
        val intent = Intent(context, LoginActivity::class.java)
        // Putting the current time in the data URI and action makes each Intent differ under
        // Intent.filterEquals. As a result, PendingIntent.getActivity with request code 0 creates
        // a new PendingIntent instead of reusing an earlier one.
        intent.data = Uri.parse("custom://" + System.currentTimeMillis())
        intent.action = "actionstring" + System.currentTimeMillis()
        // If LoginActivity is already in the task, the activities above it are cleared and the
        // existing instance gets onNewIntent instead of a new instance being created.
        intent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT )
        val notification: Notification?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, the builder must name a channel, and the channel is registered below
            // before notify is called.
            val builder =
                NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(notificationIcon)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(activity)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(title)
            notification = builder.build()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels are required from Android O onwards
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID, title,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(notificationChannel)
            notificationManager.notify(NOTIFICATION_ID, notification)
        } else {
            // Below O there are no channels, so this builder takes only a context.
            notification = NotificationCompat.Builder(context)
                .setSmallIcon(notificationIcon)
                .setAutoCancel(true)
                .setContentText(message)
                .setContentIntent(activity)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .build()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Supplies the small icon for both branches of showNotification.
     */
    private val notificationIcon: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.mipmap.ic_launcher
        } else {
            R.mipmap.ic_launcher
        }
}
