/*
 * Lets a signed-in user change their password by sending the old and new values to the service. On
 * success it clears stored preferences and returns to LoginActivity. The button handler checks
 * that all three fields pass validation and that the new and confirm values match after trimming.
 * Only then does it call resetPassword, which enqueues a Retrofit call and hides the progress
 * indicator on every outcome. Success is judged by the body's code field being 200, not by the
 * HTTP status alone.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.ResetPasswordRequest
import net.fendeto.stockmanager.data.model.responses.ResetPasswordResponse
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPinActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pin)
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            if (ValidatorUtils.validate(arrayOf(findViewById(R.id.edOldPassword),
                    findViewById(R.id.edNewPassword), findViewById(R.id.edConfirmPassword)))){
                if (findViewById<EditText>(R.id.edNewPassword).text.trim().toString() == findViewById<EditText>(R.id.edConfirmPassword).text.trim().toString()){
                    resetPassword()
                }else{
                    ToastUtills.showErrorToast(this,"New and Confirm password mismatch")
                }
            }else{
                ToastUtills.showErrorToast(this,"Inputs Required ..")
            }
        }
    }
    /**
     * The arguments are passed by position, so ResetPasswordRequest's constructor order must stay
     * old password first, new password second.
     */
    fun resetPassword(){
        val oldpass = findViewById<EditText>(R.id.edOldPassword).text.toString().trim()
        val newPass = findViewById<EditText>(R.id.edNewPassword).text.toString().trim()

        val service = ApiClient.service
        val call = service.resetPassword(ResetPasswordRequest(oldpass, newPass))
        showHideProgressBar.show(true,this,"Resetting password ...")
        call.enqueue(object : Callback<ResetPasswordResponse> {
            override fun onFailure(call: Call<ResetPasswordResponse>, t: Throwable) {
                showHideProgressBar.show(false,this@ResetPinActivity,"")
                ToastUtills.showErrorToast(this@ResetPinActivity,"An error occurred ${t.localizedMessage}")
            }

            override fun onResponse(call: Call<ResetPasswordResponse>, response: Response<ResetPasswordResponse>) {
                // The progress indicator is hidden separately in each branch, so a new branch must
                // hide it too or the indicator stays up.
                if (response.isSuccessful) {
                    showHideProgressBar.show(false,this@ResetPinActivity,"")
                    val body = response.body()!!
                    // An HTTP 2xx can still fail here. For example, a body with code 400 shows its
                    // message as an error toast and stays on this screen.
                    if (body.code == 200) {
                        ToastUtills.showSuccessToast(this@ResetPinActivity,body.message)
                        val handler = Handler()
                        handler.postDelayed({
                            // Preferences are cleared only after the delay and just before
                            // LoginActivity starts, so the user must sign in again with the new
                            // password.
                            PrefManager.clearPrefs()
                            startActivity(Intent(this@ResetPinActivity, LoginActivity::class.java))
                            finish()
                        }, 1000)
                    } else {
                        ToastUtills.showErrorToast(this@ResetPinActivity,body.message)
                    }

                } else {
                    showHideProgressBar.show(false,this@ResetPinActivity,"")
                    val errorBody = response.errorBody()!!
                    val eBodyStr = errorBody.charStream().readText()
                    val eBody = try { JSONObject(eBodyStr) } catch (e: JSONException) { JSONObject() }
                    // "detail" takes priority over "old_password". If both keys are present, only
                    // the detail text is shown. A body with neither key, or one that is not JSON,
                    // shows the generic text.
                    val responseMessage = if (eBody.has("detail")) {
                        eBody.getString("detail")
                    } else if (eBody.has("old_password")) {
                        eBody.getString("old_password")
                    }else {
                        "An error occurred, Kindly try again later"
                    }
                    ToastUtills.showErrorToast(this@ResetPinActivity,responseMessage)
                }
            }

        })
    }
}
