/*
 * Covers in-app purchase outcomes and push messages. Purchase results are passed straight to
 * onPurchasesUpdated on PremiumActivity and on the dashboard's HomeFragment, the way the billing
 * library calls them. The stored premium flag, and on the premium screen the latest toast, are
 * checked after each result. The messaging service is built directly and given messages and a new
 * token. That token is expected to reach the backend once the dashboard opens.
 */
package net.fendeto.stockmanager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.google.firebase.messaging.RemoteMessage
import net.fendeto.stockmanager.service.MyFirebaseMessagingService
import net.fendeto.stockmanager.ui.DashboardActivity
import net.fendeto.stockmanager.ui.LoginActivity
import net.fendeto.stockmanager.ui.ui.PremiumActivity
import net.fendeto.stockmanager.ui.ui.home.HomeFragment
import net.fendeto.stockmanager.utils.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumPushTest {
    /**
     * Returns an OK result paired with one purchase for each state given, so one list can mix
     * states.
     */
    private fun ok(vararg states: Int) = BillingResult(BillingResponseCode.OK) to states.map { Purchase(it, false, "pt") }.toMutableList()
    /**
     * Returns a result with only a response code and a null purchase list.
     */
    private fun code(c: Int) = BillingResult(c) to null

    @Test
    fun premiumButtonCannotReachTheStore() {
        val a = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // The click cannot connect to the billing service here, so it ends with the connection
        // error toast and leaves the premium flag off.
        a.findViewById<View>(R.id.rvPurchase).performClick()
        assertEquals("Unable to connect, try again later", ShadowToast.getTextOfLatestToast())
        assertTrue(!PrefManager.isPurchase())
    }

    @Test
    fun premiumPurchaseResults() {
        val a = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        // Each case holds the result, whether the premium flag is expected afterwards, and the
        // toast text, or null for no toast. ITEM_ALREADY_OWNED counts as purchased. A list with
        // one PURCHASED and one UNSPECIFIED_STATE purchase fails as a whole.
        val cases = listOf(
            Triple(ok(PurchaseState.PURCHASED), true, null),
            Triple(code(BillingResponseCode.USER_CANCELED), false, "Purchase cancelled .."),
            Triple(code(BillingResponseCode.ITEM_ALREADY_OWNED), true, null),
            Triple(ok(PurchaseState.PENDING), false, "Purchase pending, kindly complete purchase by following instructions given"),
            Triple(code(BillingResponseCode.SERVICE_TIMEOUT), false, "Service timeout"),
            Triple(ok(PurchaseState.PURCHASED, PurchaseState.UNSPECIFIED_STATE), false, "An error occurred, kindly complete purchase by following instructions given"),
            Triple(code(BillingResponseCode.ITEM_UNAVAILABLE), false, "Requested item unavailable"),
            Triple(code(BillingResponseCode.BILLING_UNAVAILABLE), false, "An error occurred, kindly try again later"))
        for ((result, purchased, toast) in cases) {
            // The flag is first set to the opposite of the expected value, so each case must
            // actively change it to pass.
            PrefManager.setPurchased(!purchased)
            // Resetting the toasts lets a null expectation prove that this case showed no toast.
            ShadowToast.reset()
            a.onPurchasesUpdated(result.first, result.second)
            // The result's text is the assertion message, so a failure names its case.
            assertEquals(result.first.toString(), purchased, PrefManager.isPurchase())
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun homePurchaseResults() {
        TestSupport.loggedIn()
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Waiting for the empty-stock toast makes sure the home screen has loaded before its
        // fragment is looked up.
        TestSupport.waitForToast("No stock found")
        // The nav host's child fragment manager holds exactly one fragment, the current
        // destination, and on start that is HomeFragment.
        val home = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.single() as HomeFragment
        // On home, only a PURCHASED state sets the flag. Pending, cancelled and timeout all leave
        // it off, and toasts are not checked.
        val cases = listOf(ok(PurchaseState.PURCHASED) to true, ok(PurchaseState.PENDING) to false,
            code(BillingResponseCode.USER_CANCELED) to false, code(BillingResponseCode.SERVICE_TIMEOUT) to false)
        for ((result, purchased) in cases) {
            PrefManager.setPurchased(!purchased)
            home.onPurchasesUpdated(result.first, result.second)
            assertEquals(result.first.toString(), purchased, PrefManager.isPurchase())
        }
    }

    @Test
    fun dataAndNotificationMessagesShowNotificationOpeningLogin() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Both a data-only message and a notification-only message must post a notification.
        for (m in listOf(RemoteMessage(mapOf("title" to "Low stock", "body" to "Sugar is low"), null),
                RemoteMessage(null, RemoteMessage.Notification("Update", "New version")))) {
            service.onMessageReceived(m)
            // single() after the second message means that notification replaces the first rather
            // than adding a second.
            val n = manager.allNotifications.single()
            // The expected title comes from the data map when it is present and otherwise from the
            // notification payload. The body below works the same way.
            assertEquals(m.data["title"] ?: m.notification!!.title, n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(m.data["body"] ?: m.notification!!.body, n.extras.getString(Notification.EXTRA_TEXT))
            // The notification's content intent opens the login screen.
            assertEquals(LoginActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test
    fun newTokenIsStoredThenSentByHome() {
        val user = TestSupport.loggedIn()
        // nanoTime makes the token unique, so the backend check cannot match a token left by
        // another test.
        val token = "tok${System.nanoTime()}"
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(token)
        assertEquals(token, PrefManager.getToken())
        // The new-token flag marks the token as not yet sent.
        assertTrue(PrefManager.isNewToken())

        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        // Opening the dashboard sends the token and clears the flag. The backend then holds the
        // token under this user's id.
        TestSupport.waitUntil("token sent") { !PrefManager.isNewToken() }
        assertEquals(token, TestSupport.backend.deviceToken(user.user_id.toInt()))
    }
}
