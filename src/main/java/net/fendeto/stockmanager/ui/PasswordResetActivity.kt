/*
 * Walks a user through a three-stage password reset against a remote service: request a token by
 * email, check the token, then set a new password. Each stage lives in its own ScrollView. A
 * successful email request swaps svEmail for svToken, and a successful token check swaps svToken
 * for svDone. The click handlers in onCreate check the local input first and only then call one of
 * the three request methods. Each method enqueues a Retrofit call, shows a progress indicator, and
 * hides it again in both callbacks. The last stage reads edToken again, so the token typed in the
 * second stage must still be in that field when the password is sent.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.PasswordConfirmRequest
import net.fendeto.stockmanager.data.model.request.PasswordRequest
import net.fendeto.stockmanager.data.model.request.TokenValidationRequest
import net.fendeto.stockmanager.data.model.responses.PasswordResetResponse
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordResetActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        CommonUtills.backHomeToolbar(findViewById<Toolbar>(R.id.tlBar),"",this)
        // Both password fields must pass ValidatorUtils.validate before they are compared, so an
        // empty field gives "All Inputs required" rather than a mismatch message.
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            if (ValidatorUtils.validate(arrayOf(findViewById(R.id.edNPassword),findViewById(R.id.edCPassword)))){
                // The values are compared after trimming, so "pass1 " and "pass1" count as a
                // match. resetPassword trims the same way, so the value it sends is the one that
                // was compared.
                if (findViewById<EditText>(R.id.edNPassword).text.trim().toString() == findViewById<EditText>(R.id.edCPassword).text.trim().toString()){
                    resetPassword()
                }else{
                    ToastUtills.showErrorToast(this,"New and Confirm password mismatch")
                }
            }else{
                ToastUtills.showErrorToast(this,"All Inputs required")
            }
        }
        findViewById<Button>(R.id.btnEmailReset).setOnClickListener {
            if (ValidatorUtils.validate(arrayOf(findViewById(R.id.edEmail)))){
                val email = findViewById<EditText>(R.id.edEmail).text.trim().toString()
                // Only the format is checked here. validateEmail reads edEmail again instead of
                // receiving this local value.
                if (ValidatorUtils.isValidEmail(email.trim())){
                    validateEmail()
                }else{
                    ToastUtills.showErrorToast(this,"Invalid Email")
                }
            }else{
                ToastUtills.showErrorToast(this,"All Inputs required")
            }
        }
        findViewById<Button>(R.id.btnTokenReset).setOnClickListener {
            // Only emptiness is checked locally; whether the token is right is left to the server
            // in validateToken.
            if (ValidatorUtils.validate(arrayOf(findViewById(R.id.edToken)))){
                validateToken()
            }else{
                ToastUtills.showErrorToast(this,"All Inputs required")
            }
        }
    }
    /**
     * Sends the trimmed email as a PasswordRequest. A stage change needs both an HTTP 2xx and a
     * body status of exactly "OK". A 2xx with any other status only shows "Invalid Email".
     */
    private fun validateEmail() {
        val email = findViewById<EditText>(R.id.edEmail).text.toString().trim()
        val service = ApiClient.service
        val call = service.passwordReset(
            PasswordRequest(
                email = email,
            )
        )
        showHideProgressBar.show(true, this, "Validating email ...")
        call.enqueue(object : Callback<PasswordResetResponse> {
            override fun onResponse(
                call: Call<PasswordResetResponse>,
                response: Response<PasswordResetResponse>
            ) {
                showHideProgressBar.show(false, this@PasswordResetActivity, "")
                if (response.isSuccessful) {
                    // If a 2xx response has no body, body() is null and the !! throws inside the
                    // callback.
                    if (response.body()!!.status == "OK") {

                        ToastUtills.showSuccessToast(
                            this@PasswordResetActivity,
                            "Check your email for token"
                        )
                        // Moves the screen to the token stage. The email form is hidden, so it
                        // cannot be sent again from this screen.
                        findViewById<ScrollView>(R.id.svEmail).visibility = View.GONE
                        findViewById<ScrollView>(R.id.svToken).visibility = View.VISIBLE
                    } else {
                        ToastUtills.showErrorToast(this@PasswordResetActivity, "Invalid Email")
                    }
                } else {
                    // A non-JSON error body counts as an empty object, so it gets the generic text.
                    val errorBodyStr = response.errorBody()!!.charStream().readText()
                    val eBody = try { JSONObject(errorBodyStr) } catch (e: JSONException) { JSONObject() }
                    // A server message keyed by "email" is shown as-is. For example, an error body
                    // {"email":"..."} shows that string, while {"detail":"..."} falls back to the
                    // generic text.
                    val err = if (eBody.has("email")) {
                        eBody.getString("email")
                    } else {
                        "An error occurred, Kindly try again later"
                    }
                    ToastUtills.showErrorToast(this@PasswordResetActivity, err)

                }
            }

            // Runs when no HTTP response was received. localizedMessage can be null, and then the
            // toast reads "An error occurred null".
            override fun onFailure(call: Call<PasswordResetResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@PasswordResetActivity, "")
                ToastUtills.showErrorToast(
                    this@PasswordResetActivity,
                    "An error occurred ${t.localizedMessage}")
            }
        })

    }
    /**
     * Sends the trimmed token as a TokenValidationRequest. Unlike the other two stages, any
     * non-2xx response shows "Invalid Token" without reading the error body.
     */
    private fun validateToken() {
        val token = findViewById<EditText>(R.id.edToken).text.toString().trim()
        val service = ApiClient.service
        val call = service.passwordValidateToken(
            TokenValidationRequest(
                token = token,
            )
        )
        showHideProgressBar.show(true, this, "Validating token")
        call.enqueue(object : Callback<PasswordResetResponse> {
            override fun onResponse(
                call: Call<PasswordResetResponse>,
                response: Response<PasswordResetResponse>
            ) {
                showHideProgressBar.show(false, this@PasswordResetActivity, "")
                if (response.isSuccessful) {
                    if (response.body()!!.status == "OK") {

                        ToastUtills.showSuccessToast(
                            this@PasswordResetActivity,
                            "Token validation success, Enter your new password"
                        )
                        // Reveals the password form. Only after this stage can the user reach
                        // btnReset in the normal flow.
                        findViewById<ScrollView>(R.id.svToken).visibility = View.GONE
                        findViewById<ScrollView>(R.id.svDone).visibility = View.VISIBLE
                    } else {
                        ToastUtills.showErrorToast(this@PasswordResetActivity, "Invalid token")
                    }
                } else {
                    ToastUtills.showErrorToast(this@PasswordResetActivity, "Invalid Token")
                }
            }

            override fun onFailure(call: Call<PasswordResetResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@PasswordResetActivity, "")
                ToastUtills.showErrorToast(
                    this@PasswordResetActivity,
                    "An error occurred ${t.localizedMessage}")
            }
        })

    }
    /**
     * Sends the token from edToken together with the trimmed new password. The confirm field is
     * used only for the comparison in onCreate and is never sent.
     */
    private fun resetPassword() {
        val token = findViewById<EditText>(R.id.edToken).text.toString().trim()
        val password = findViewById<EditText>(R.id.edNPassword).text.toString().trim()

        val service = ApiClient.service
        val call = service.passwordConfirm(
            PasswordConfirmRequest(
                token = token,
                password = password
            )
        )
        showHideProgressBar.show(true, this, "Resetting password ...")
        call.enqueue(object : Callback<PasswordResetResponse> {
            override fun onResponse(
                call: Call<PasswordResetResponse>,
                response: Response<PasswordResetResponse>
            ) {
                showHideProgressBar.show(false, this@PasswordResetActivity, "")
                if (response.isSuccessful) {
                    if (response.body()!!.status == "OK") {
                        ToastUtills.showSuccessToast(this@PasswordResetActivity, "Password reset successful ..")

                        // A Handler made with no arguments binds to the current thread's looper.
                        // Retrofit on Android delivers callbacks on the main thread, so the
                        // navigation runs there about 1000 ms after the success toast.
                        val handler = Handler()
                        handler.postDelayed({
                            startActivity(
                                Intent(
                                    this@PasswordResetActivity,
                                    LoginActivity::class.java
                                )
                            )
                            // Finishing removes this screen from the back stack, so Back from
                            // LoginActivity does not return to the reset form.
                            finish()
                        }, 1000)
                    } else {
                        // A 2xx response whose status is not "OK" is reported as a token problem,
                        // even though it came from the password step.
                        ToastUtills.showErrorToast(this@PasswordResetActivity, "Invalid token")
                    }

                } else {
                    val errorBody = response.errorBody()!!
                    val eBodyStr = errorBody.charStream().readText()
                    val eBody = try { JSONObject(eBodyStr) } catch (e: JSONException) { JSONObject() }
                    // Only a "password" key is looked for. An error about the token arrives under
                    // another key and gets the generic text.
                    val err = if (eBody.has("password")) {
                        eBody.getString("password")
                    } else {
                        "An error occurred, Kindly try again later"
                    }
                    ToastUtills.showErrorToast(this@PasswordResetActivity, err)
                }
            }

            override fun onFailure(call: Call<PasswordResetResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@PasswordResetActivity, "")
                ToastUtills.showErrorToast(
                    this@PasswordResetActivity,
                    "An error occurred ${t.localizedMessage}")
            }
        })

    }
}
