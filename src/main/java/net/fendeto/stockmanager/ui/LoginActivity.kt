/*
 * Signs a user in with email and password and sends them to the next screen. When stored user
 * details already exist, the user goes straight to PasswordActivity and this screen finishes.
 * Otherwise the login button validates both fields, trims them and posts a LoginRequest. A
 * successful body is saved through PrefManager, and one second later checkLoginStatus chooses
 * UpdateActivity or DashboardActivity from the saved version_number. On an error response, the
 * body's username, password and non_field_errors entries are joined into one toast.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import net.fendeto.incomeexpenses.data.model.request.LoginRequest
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.data.services.UsersService
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // finish() does not return from onCreate, so the listeners below are still set; the
        // activity simply closes.
        if (PrefManager.fetchUserDetails() != null) {
            startActivity(Intent(this@LoginActivity, PasswordActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            if (ValidatorUtils.validate(
                    findViewById<TextInputEditText>(R.id.et_email), findViewById<TextInputEditText>(R.id.et_password)
                )
            ) {
                // Validation has passed at this point, and surrounding blanks are trimmed before
                // sending.
                val email = findViewById<TextInputEditText>(R.id.et_email).text!!.trim().toString()
                val password = findViewById<TextInputEditText>(R.id.et_password).text!!.trim().toString()
                loginUser(email, password)
            } else {
                ToastUtills.showErrorToast(this@LoginActivity, "Input required ...")
            }
        }

        findViewById<TextView>(R.id.tvCreateAccount).setOnClickListener {
            startActivity(Intent(this@LoginActivity, SignupActivity::class.java))
        }
        findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            startActivity(Intent(this@LoginActivity, PasswordResetActivity::class.java))
        }
    }

    private fun loginUser(email: String, password: String) {

        val apiService: UsersService = ApiClient.getService()
        val loginRequest = LoginRequest(
            email, password
        )
        // The overlay is hidden in every branch of both callbacks.
        showHideProgressBar.show(true, this@LoginActivity, "Authenticating user ...")

        apiService.loginUser(loginRequest).enqueue(object : Callback<LoginResponse?> {

            override fun onResponse(call: Call<LoginResponse?>, response: Response<LoginResponse?>) {

                if (response.isSuccessful) {
                    showHideProgressBar.show(false, this@LoginActivity, "")

                    val loginResponse = response.body()
                    if (loginResponse != null) {
                        PrefManager.saveLoginDetails(loginResponse)
                        ToastUtills.showSuccessToast(this@LoginActivity, "Successfully logged ..")
                        // Runs 1000 ms later on the main thread, after the details are saved, so
                        // checkLoginStatus reads the new values.
                        Handler().postDelayed({
                            checkLoginStatus()
                        }, 1000)
                    } else {
                        // A successful status with no body hides the overlay and keeps the user on
                        // this screen.
                        ToastUtills.showErrorToast(this@LoginActivity, "No data found")
                    }
                } else {
                    showHideProgressBar.show(false, this@LoginActivity, "")

                    // A missing body or non-JSON text, such as a server error page, gives the
                    // generic message instead of the field errors.
                    val errorJsonObject = try { JSONObject(response.errorBody()!!.charStream().readText()) } catch (e: JSONException) {
                        JSONObject().put("non_field_errors", "An error occurred, Kindly try again later")
                    }
                    // A missing key becomes an empty string, so {"password":"Wrong"} yields the
                    // message " Wrong " with blanks on both sides.
                    val username = if (errorJsonObject.has("username")) errorJsonObject.getString("username") else ""
                    val password = if (errorJsonObject.has("password")) errorJsonObject.getString("password") else ""
                    val errors = if (errorJsonObject.has("non_field_errors")) errorJsonObject.getString(
                        "non_field_errors"
                    ) else ""

                    val message = "$username $password $errors"

                    ToastUtills.showErrorToast(this@LoginActivity, message)
                }
            }

            // Network or conversion failures end here, and the user stays on this screen.
            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                showHideProgressBar.show(false, this@LoginActivity, "")
                ToastUtills.showErrorToast(this@LoginActivity, "An error occurred ${t.localizedMessage}")
            }
        })


    }

    private fun checkLoginStatus() {

        // With a version_number of 18 or more, UpdateActivity opens and the login screen is not
        // finished, so back returns here; otherwise the dashboard opens and this screen closes.
        if (PrefManager.fetchUserDetails().version_number > 17) {
            startActivity(Intent(this@LoginActivity, UpdateActivity::class.java))
        } else {
            startActivity(Intent(this@LoginActivity, DashboardActivity::class.java))
            finish()
        }

    }
}
