/*
 * Robolectric tests that drive the login, signup, password, update and change-password screens
 * through their views. They check toasts, started activities and stored login details, and several
 * confirm the result by calling the API directly. The private helpers start an activity through
 * its full lifecycle, type into fields by id, click, and pop the next started intent from the
 * activity's shadow. Steps that reach the server wait for a toast and then idle before inspecting
 * navigation.
 */
package net.fendeto.stockmanager

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import net.fendeto.incomeexpenses.data.model.request.LoginRequest
import net.fendeto.stockmanager.TestSupport.idleFor
import net.fendeto.stockmanager.TestSupport.waitForToast
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.ui.*
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.showHideProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * setup runs create, start and resume and makes the activity visible, so click listeners set
     * in onCreate are live.
     */
    private fun <T : Activity> start(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    private fun Activity.type(vararg pairs: Pair<Int, String>) = pairs.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * nextStartedActivity removes the intent it returns, so each call looks at the next launch,
     * and null means there was none.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity
    private fun Activity.assertNext(c: Class<*>) = assertEquals(c.name, next()!!.component!!.className)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * A blocking call straight to the API that bypasses the UI, used to show which password the
     * server now accepts.
     */
    private fun canLogin(name: String, password: String) =
        ApiClient.getService().loginUser(LoginRequest(name, password)).execute().isSuccessful
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The shop name and the username get the same value.
     */
    private fun signup(name: String, email: String, password: String, confirm: String) = start(SignupActivity::class.java).apply {
        type(R.id.edShopName to name, R.id.edUsername to name, R.id.edEmail to email, R.id.edPassword to password, R.id.edCPassword to confirm)
        click(R.id.btnSignUp)
    }

    @Test
    fun signupReturnsToLoginAndTheAccountLogsIn() {
        // Evaluated only for its side effect; the value is unused.
        TestSupport.backend
        // nanoTime keeps names unique between runs, so signup never meets an existing account.
        val name = "new${System.nanoTime()}"
        val a = signup(name, "$name@mail.example", "pass1234", "pass1234")
        waitForToast("User created successfully ")
        idleFor()
        a.assertNext(LoginActivity::class.java)
        assertTrue(a.isFinishing)
        // The login request's email field carries the email here, showing that the account really
        // exists.
        assertTrue(canLogin("$name@mail.example", "pass1234"))
    }

    @Test
    fun signupInputChecksAndTakenUsername() {
        val taken = TestSupport.newAccount().username
        // Each case breaks one rule: empty name, bad email or differing passwords. Its toast is
        // read at once, without waiting for the network.
        for ((input, message) in listOf(
            listOf("", "x@mail.example", "pass1234", "pass1234") to "Inputs Required",
            listOf("u${System.nanoTime()}", "not-an-email", "pass1234", "pass1234") to "Invalid email",
            listOf("u${System.nanoTime()}", "x@mail.example", "pass1234", "other123") to "Password mismatch"
        )) {
            val a = signup(input[0], input[1], input[2], input[3])
            assertEquals(message, toast())
            idleFor()
            assertNull(a.next())
        }
        // Same username with a new email, so only the taken name can cause the failure.
        val a = signup(taken, "$taken@other.example", "pass1234", "pass1234")
        waitForToast("An error occurred please try again later")
        idleFor()
        assertNull(a.next())
    }

    @Test
    fun loginServerErrorToastFromNonFieldErrors() {
        val account = TestSupport.newAccount()
        val a = start(LoginActivity::class.java)
        a.type(R.id.et_email to account.username, R.id.et_password to "wrongpass")
        a.click(R.id.btnLogin)
        // The expected text matches the server's error list as the screen shows it, leading spaces
        // included.
        waitForToast("  [\"Unable to log in with provided credentials.\"]")
        idleFor()
        // A failed login must leave no stored details behind.
        assertNull(PrefManager.fetchUserDetails())
        assertNull(a.next())
    }

    @Test
    fun storedDetailsSkipToPasswordActivity() {
        TestSupport.loggedIn()
        val a = start(LoginActivity::class.java)
        // No clicks are needed: with details already stored, LoginActivity moves on and finishes
        // as it starts.
        a.assertNext(PasswordActivity::class.java)
        assertTrue(a.isFinishing)
    }

    @Test
    fun versionAbove17OpensUpdateActivity() {
        val account = TestSupport.newAccount()
        // Set before the screen starts and removed in the finally block, so later tests don't
        // inherit it.
        System.setProperty("stockmanager.version_number", "18")
        try {
            val a = start(LoginActivity::class.java)
            a.type(R.id.et_email to account.email, R.id.et_password to "secret123")
            a.click(R.id.btnLogin)
            waitForToast("Successfully logged ..")
            idleFor()
            a.assertNext(UpdateActivity::class.java)
            // The login screen stays open beneath the update screen.
            assertFalse(a.isFinishing)
        } finally {
            System.clearProperty("stockmanager.version_number")
        }
    }

    @Test
    fun loginLinksOpenSignupAndPasswordReset() {
        TestSupport.backend
        val a = start(LoginActivity::class.java)
        // assertNext consumes each click's intent, so the second assertion sees only the second
        // launch.
        a.click(R.id.tvCreateAccount)
        a.assertNext(SignupActivity::class.java)
        a.click(R.id.forgot_password)
        a.assertNext(PasswordResetActivity::class.java)
    }

    @Test
    fun quickLoginShowsStoredUserAndOpensDashboard() {
        val user = TestSupport.loggedIn()
        val a = start(PasswordActivity::class.java)
        // The stored username is shown, so only the password is typed.
        assertEquals(user.username, a.findViewById<android.widget.TextView>(R.id.tvUsername).text.toString())
        a.type(R.id.edPasswordU to "secret123")
        a.click(R.id.btnULogin)
        waitForToast("Successfully logged ..")
        idleFor()
        a.assertNext(DashboardActivity::class.java)
    }

    @Test
    fun switchAccountAndForgetPasswordClearStoredDetails() {
        for (link in listOf(R.id.tvSwitchAccount, R.id.tvForgetPassword)) {
            // Logged in again on each pass, because the previous click cleared the stored details.
            TestSupport.loggedIn()
            val a = start(PasswordActivity::class.java)
            a.click(link)
            assertNull(PrefManager.fetchUserDetails())
            a.assertNext(LoginActivity::class.java)
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun passwordResetInThreeStepsThenNewPasswordLogsIn() {
        val account = TestSupport.newAccount()
        val a = start(PasswordResetActivity::class.java)
        a.type(R.id.edEmail to account.email)
        a.click(R.id.btnEmailReset)
        waitForToast("Check your email for token")
        // Each successful step swaps which section is visible: email, then token, then the
        // new-password form.
        assertTrue(visible(a, R.id.svToken) && !visible(a, R.id.svEmail))
        // The token comes from the test backend instead of an email.
        a.type(R.id.edToken to TestSupport.backend.resetToken(account.email))
        a.click(R.id.btnTokenReset)
        waitForToast("Token validation success, Enter your new password")
        assertTrue(visible(a, R.id.svDone) && !visible(a, R.id.svToken))
        a.type(R.id.edNPassword to "brandnew99", R.id.edCPassword to "brandnew99")
        a.click(R.id.btnReset)
        waitForToast("Password reset successful ..")
        idleFor()
        a.assertNext(LoginActivity::class.java)
        // Together the two checks show that the password was replaced, not just that a second one
        // was added.
        assertTrue(canLogin(account.username, "brandnew99"))
        assertFalse(canLogin(account.username, "secret123"))
    }

    @Test
    fun passwordResetUnknownEmailShowsError() {
        TestSupport.backend
        val a = start(PasswordResetActivity::class.java)
        a.type(R.id.edEmail to "nobody${System.nanoTime()}@mail.example")
        a.click(R.id.btnEmailReset)
        waitForToast("[\"There is no active user with this e-mail address.\"]")
        // A rejected email keeps the user on the first step.
        assertTrue(visible(a, R.id.svEmail) && !visible(a, R.id.svToken))
    }

    /**
     * Always sets changed123 as the new password; only the old one varies.
     */
    private fun changePassword(old: String) = start(ResetPinActivity::class.java).apply {
        type(R.id.edOldPassword to old, R.id.edNewPassword to "changed123", R.id.edConfirmPassword to "changed123")
        click(R.id.btnReset)
    }

    @Test
    fun changePasswordClearsStoredDetailsAndNewPasswordWorks() {
        val user = TestSupport.loggedIn()
        val a = changePassword("secret123")
        waitForToast("Password updated successfully")
        idleFor()
        assertNull(PrefManager.fetchUserDetails())
        a.assertNext(LoginActivity::class.java)
        assertTrue(canLogin(user.username, "changed123"))
        assertFalse(canLogin(user.username, "secret123"))
    }

    @Test
    fun changePasswordWithWrongOldPasswordShowsErrorAndHidesProgress() {
        val user = TestSupport.loggedIn()
        val a = changePassword("notmine99")
        waitForToast("[\"Wrong password.\"]")
        // The error path must also close the progress dialog.
        assertFalse(showHideProgressBar.progressBar!!.isShowing)
        idleFor()
        assertNull(a.next())
        // The stored details and the old password both survive a failed change.
        assertEquals(user.username, PrefManager.fetchUserDetails().username)
        assertTrue(canLogin(user.username, "secret123"))
    }

    @Test
    fun updateButtonOpensStorePage() {
        val a = start(UpdateActivity::class.java)
        a.click(R.id.btnUpdate)
        // The first intent, with the market scheme, is the one recorded, so the web fallback is
        // not reached in this test.
        val intent = a.next()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=${a.packageName}", intent.dataString)
    }

    @Test
    fun protectedCallsCarryTheStoredToken() {
        val user = TestSupport.loggedIn()
        val call = { ApiClient.getService().getStockByShop(user.user_id, user.shop_id).execute() }
        // The same call succeeds while logged in and gets 401 once the stored details are cleared,
        // so the test expects the token to be read from preferences for each request.
        assertEquals(200, call().code())
        PrefManager.clearPrefs()
        assertEquals(401, call().code())
    }
}
