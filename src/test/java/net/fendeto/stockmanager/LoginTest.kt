/*
 * Logs in through the real login screen with a fresh account from TestSupport and checks two
 * results: the username is stored through PrefManager, and the dashboard is the next activity
 * started.
 */
package net.fendeto.stockmanager

import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import net.fendeto.stockmanager.ui.DashboardActivity
import net.fendeto.stockmanager.ui.LoginActivity
import net.fendeto.stockmanager.utils.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun loginStoresDetailsAndOpensDashboard() {
        val account = TestSupport.newAccount()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.et_email).setText(account.email)
        activity.findViewById<TextInputEditText>(R.id.et_password).setText("secret123")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // The test waits for the success toast and then idles again, so the stored details and the
        // started intent are read only after the login response has been handled.
        TestSupport.waitForToast("Successfully logged ..")
        TestSupport.idleFor()
        assertEquals(account.username, PrefManager.fetchUserDetails().username)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
