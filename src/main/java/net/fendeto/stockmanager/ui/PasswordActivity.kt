/*
 * Signs a remembered user back in by asking only for the password, while the username comes from
 * PrefManager. On success the new login details are saved, and after a one-second delay
 * checkLoginStatus picks the next screen from version_number. "Forgot password" and "switch
 * account" both clear the stored preferences and return to LoginActivity. A failed login reads the
 * JSON error body's username, password and non_field_errors entries and joins them into one toast.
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

class PasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        // The username shown here is the same value later sent in the login request.
        tvUsername.text = PrefManager.fetchUserDetails().username

        val btnULogin = findViewById<Button>(R.id.btnULogin)
        btnULogin.setOnClickListener{
            val edPasswordU = findViewById<TextInputEditText>(R.id.edPasswordU)
            if(ValidatorUtils.validate(edPasswordU)){
                // text!! relies on validate having passed. The password is trimmed, so spaces at
                // either end are not sent.
                loginUser(PrefManager.fetchUserDetails().username,edPasswordU.text!!.trim().toString())
            }else{
                ToastUtills.showErrorToast(this,"Input required ...")
            }
        }

        val tvForgetPassword = findViewById<TextView>(R.id.tvForgetPassword)
        tvForgetPassword.setOnClickListener{
            // Same effect as switch account below: stored details are dropped and the full login
            // screen takes over.
            PrefManager.clearPrefs()
            startActivity(Intent(this,LoginActivity::class.java))
            finish()
        }

        val tvSwitchAccount = findViewById<TextView>(R.id.tvSwitchAccount)
        tvSwitchAccount.setOnClickListener{
            PrefManager.clearPrefs()
            startActivity(Intent(this,LoginActivity::class.java))
            finish()
        }

    }

    private fun loginUser(email:String,password:String){
        val api: UsersService = ApiClient.service
        // The stored username is passed as LoginRequest's email argument.
        val logInRequest = LoginRequest(email, password)
        showHideProgressBar.show(true, this, "Authenticating user ...")
        val call = api.loginUser(logInRequest)
        call.enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@PasswordActivity, "")
                ToastUtills.showErrorToast(
                    this@PasswordActivity,
                    "An error occurred " + t.localizedMessage
                )
            }

            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                if (response.isSuccessful) {
                    // The progress bar is hidden on every branch of both callbacks.
                    showHideProgressBar.show(false, this@PasswordActivity, "")
                    val loginResponse = response.body()
                    if (loginResponse != null) {
                        PrefManager.saveLoginDetails(loginResponse)
                        ToastUtills.showSuccessToast(this@PasswordActivity, "Successfully logged ..")
                        // Handler() binds to the current thread's looper. Retrofit delivers
                        // Android callbacks on the main thread, so checkLoginStatus runs there
                        // after 1000 ms.
                        val handler = Handler()
                        // The delay lets the success toast show before navigating.
                        handler.postDelayed({ checkLoginStatus() }, 1000)
                    } else {
                        ToastUtills.showErrorToast(this@PasswordActivity, "No data found")
                        showHideProgressBar.show(false, this@PasswordActivity, "")
                    }
                } else {
                    showHideProgressBar.show(false, this@PasswordActivity, "")
                    val errorMessage: String
                    // A missing or non-JSON body, such as a server error page, gives the generic
                    // message instead of the field errors.
                    val errorBody = response.errorBody()!!.charStream().readText()
                    val jsonObject = try { JSONObject(errorBody) } catch (e: JSONException) {
                        JSONObject().put("non_field_errors", "An error occurred, Kindly try again later")
                    }
                    // Missing keys become empty strings. For example, {"password":"x"} gives the
                    // message " x " once the three parts are joined with spaces.
                    val username: String = if (jsonObject.has("username")) jsonObject.getString("username") else ""
                    val password: String = if (jsonObject.has("password")) jsonObject.getString("password") else ""
                    val non_field_errors: String = if (jsonObject.has("non_field_errors")) jsonObject.getString("non_field_errors") else ""
                    errorMessage = "$username $password $non_field_errors"
                    ToastUtills.showErrorToast(this@PasswordActivity, errorMessage)
                }
            }
        })
    }

    private fun checkLoginStatus() {
        // Above 17 it opens UpdateActivity without finishing, so Back returns here. At 17 or below
        // it goes to the dashboard and finishes this screen.
        if (PrefManager.fetchUserDetails().version_number > 17) {
            startActivity(Intent(this, UpdateActivity::class.java))
        } else {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }
    }
}
