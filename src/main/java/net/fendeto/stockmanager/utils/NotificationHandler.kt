package net.fendeto.stockmanager.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/** Schedules the daily reminder that ReminderReceiver turns into a notification. */
object NotificationHandler {
    /**
     * The application context, so this static field holds no activity. init must run before
     * schedulerReminder.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** time is "HH:mm"; the alarm repeats a day apart from today at that time. */
    fun schedulerReminder(time: String) {
        // Expects "HH:mm"; a missing part or non-numeric text throws.
        val parts = time.split(":")
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, parts[0].toInt())
        calendar.set(Calendar.MINUTE, parts[1].toInt())
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val intent = Intent(appContext, ReminderReceiver::class.java)
        // The same request code and intent give back the same PendingIntent, so scheduling again
        // replaces the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A time already past today fires straight away and then daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    }
}
