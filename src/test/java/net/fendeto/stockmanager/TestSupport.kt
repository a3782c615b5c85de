package net.fendeto.stockmanager

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import net.fendeto.stockmanager.backend.StandInBackend
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.CategoryRequest
import net.fendeto.stockmanager.data.model.request.UserRequest
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.utils.PrefManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** One stand-in backend for the whole run; Config reads stockmanager.base_url once. */
object TestSupport {
    val backend: StandInBackend by lazy {
        StandInBackend(0).also { System.setProperty("stockmanager.base_url", "http://127.0.0.1:${it.port()}/") }
    }
    private val counter = AtomicInteger()

    /** Signs a new shop up through the app's service and returns its login reply (not stored). */
    fun newAccount(password: String = "secret123"): LoginResponse {
        backend
        val name = "shop${System.nanoTime()}${counter.incrementAndGet()}"
        ApiClient.getService().createUser(
            UserRequest(name, name, "$name@mail.example", false, true, true, "2024-01-01T00:00:00.0000Z", password)
        ).execute()
        return ApiClient.getService().loginUser(
            net.fendeto.incomeexpenses.data.model.request.LoginRequest(name, password)
        ).execute().body()!!
    }

    /** A new shop whose login details are stored, as after a login. */
    fun loggedIn(): LoginResponse = newAccount().also { PrefManager.saveLoginDetails(it) }

    /** A category of the shop, made through the app's service. */
    fun category(u: LoginResponse, name: String): CategoryResponse =
        ApiClient.getService().addNewCategory(CategoryRequest(name, u.user_id, u.shop_id)).execute().body()!!

    /** Presses Yes on the latest confirm dialog (toasts shown before it are forgotten). */
    fun confirm() {
        ShadowToast.reset()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds (Retrofit replies arrive from OkHttp's threads). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", false)
    }

    /** Waits for a toast with this text. */
    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.getTextOfLatestToast()?.toString() == text }

    /** Lets delayed posts (the screens' 800-1000 ms Handler delays) run. */
    fun idleFor(ms: Long = 1100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
