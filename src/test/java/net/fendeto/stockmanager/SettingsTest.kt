/*
 * Checks the Settings tab of the dashboard. Each test reaches it through settings(), which first
 * waits for the home tab's empty-stock toast. Rows are clicked and the next started intent is read
 * after the main looper idles. Covered are the mail, rating, premium and password targets, a
 * confirmed logout, and a daily reminder. The reminder is set through a time picker, checked on
 * the shadow alarm manager and fired to see its notification.
 */
package net.fendeto.stockmanager

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.fendeto.stockmanager.ui.DashboardActivity
import net.fendeto.stockmanager.ui.LoginActivity
import net.fendeto.stockmanager.ui.ResetPinActivity
import net.fendeto.stockmanager.ui.ui.PremiumActivity
import net.fendeto.stockmanager.utils.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** DashboardActivity with a stored login, switched to the Settings tab once Home's (empty) list has come. */
    private fun settings(): DashboardActivity {
        TestSupport.loggedIn()
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        TestSupport.waitForToast("No stock found")
        // Selecting the bottom navigation item switches tabs, and idling lets the Settings views
        // exist before they are clicked.
        a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /**
     * Returns the next started intent, or null when the click started nothing. Reading it consumes
     * it, so each click is checked on its own.
     */
    private fun DashboardActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun contactRatePremiumAndPasswordOpenTheirTargets() {
        val a = settings()
        // No app resolves a mailto intent yet, so contact only shows a toast.
        assertNull(a.click(R.id.rvContactUs))
        assertEquals("Email App not Installed", ShadowToast.getTextOfLatestToast())

        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Send" } }
        // Registering a resolver for ACTION_SENDTO with mailto: makes the same click start the
        // send intent.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail)
        val send = a.click(R.id.rvContactUs)!!
        assertEquals(Intent.ACTION_SENDTO, send.action)
        assertEquals("mailto:", send.dataString)
        // The intent carries exactly one recipient address.
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        val rate = a.click(R.id.rvRate)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // Rate opens the store details page for the app's own package through a market URI.
        assertEquals("market://details?id=net.fendeto.stockmanager", rate.dataString)
        assertEquals(PremiumActivity::class.java.name, a.click(R.id.rvPremium)!!.component!!.className)
        assertEquals(ResetPinActivity::class.java.name, a.click(R.id.rvPassword)!!.component!!.className)
    }

    @Test
    fun logoutClearsStoredDetailsAndOpensLogin() {
        val a = settings()
        a.click(R.id.rvLogout)
        // Logout clears the stored details only after the confirmation dialog is accepted.
        TestSupport.confirm()
        assertNull(PrefManager.fetchUserDetails())
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    /**
     * Opens the reminder time picker, sets the hour with minute 0 and accepts it.
     */
    private fun pick(a: DashboardActivity, hour: Int) {
        a.click(R.id.rvNotification)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reminderRefusesPastTimeAndSchedulesFutureOneThatNotifies() {
        val a = settings()
        // Before the zone changes: ShadowAlarmManager keeps the zone seen at its first use and restores it after each test.
        val alarms = shadowOf(a.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val zone = TimeZone.getDefault()
        // A zone where it is 12:00 now makes 11:00 past and 13:00 future at any real time of day.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60 * (720 - (System.currentTimeMillis() / 60_000 % 1440).toInt()))))
        // The finally block restores the default zone even if an assertion fails, so later tests
        // run in the original zone.
        try {
            pick(a, 11)
            // 11:00 is an hour in the past, so no alarm is set.
            assertEquals("Invalid Time", ShadowToast.getTextOfLatestToast())
            assertNull(alarms.nextScheduledAlarm)

            pick(a, 13)
            val alarm = alarms.nextScheduledAlarm!!
            // The expected trigger is 13:00:00.000 today in the shifted zone, one hour ahead.
            val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 13); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertEquals(at.timeInMillis, alarm.triggerAtTime)
            // The alarm repeats every day.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)

            // Sending the alarm's pending intent directly runs what the alarm would trigger, and
            // the notification it posts opens login.
            alarm.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            val posted = shadowOf(a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
            assertEquals("Stock Inventory Manager", posted.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(LoginActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
