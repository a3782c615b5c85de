/*
 * Creates an account from the sign-up form and then sends the user to the login screen. The button
 * runs its checks in order: required fields are filled, the email is valid, and the confirmation
 * matches the password. It shows one error toast for the first check that fails. createUser builds
 * the request from the trimmed fields and posts it asynchronously. A successful response with a
 * body leads, after a short delay, to the login screen, and this screen is finished. The "have
 * account" link goes straight to login.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_signup.*

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.UserRequest
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)

        btnSignUp.setOnClickListener {
            // The confirmation field is not in the required list, but an empty confirmation still
            // fails the equality check below because the password must be non-empty.
            if (ValidatorUtils.validate(edEmail, edShopName, edUsername, edPassword)) {
                if (ValidatorUtils.isValidEmail(edEmail.text!!.trim().toString())){
                    // Both sides are trimmed, so "abc " and "abc" count as matching.
                    if (edCPassword.text!!.trim().toString()==edPassword.text!!.trim().toString()){
                        createUser()
                    }else{
                        ToastUtills.showErrorToast(this, "Password mismatch")
                    }
                }else{
                    ToastUtills.showErrorToast(this, "Invalid email")
                }
            } else {
                ToastUtills.showErrorToast(this, "Inputs Required")
            }
        }
        tvHaveAccount.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing removes sign-up from the back stack, so pressing back on the login screen
            // does not return here.
            finish()
        }
    }

    private fun createUser() {
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dt = df.format(Date())

        // The account's creation time is today's date at midnight UTC, in the same format used for
        // sale dates.
        val time = "$dt" + "T00:00:00.0000Z"

        val username = edUsername.text!!.trim().toString()
        val email = edEmail.text!!.trim().toString()
        // The password is trimmed like the other fields, as the match check and the login screen
        // trim it too.
        val password = edPassword.text!!.trim().toString()
        val shop = edShopName.text!!.trim().toString()
        // The arguments are positional, so their order must follow UserRequest's constructor.
        val request = UserRequest(shop, username, email, false, true, true, time, password)
        val call: Call<LoginResponse> = ApiClient.getService().createUser(request)
        call.enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@SignupActivity, "")

                ToastUtills.showErrorToast(this@SignupActivity, "An error occurred ${t.localizedMessage}")
            }

            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                showHideProgressBar.show(false, this@SignupActivity, "")
                // Only a success status with a body counts as a created account; any other status
                // gets a generic message with no server detail.
                if (response.isSuccessful) {
                    val res = response.body()
                    if (res != null) {

                        ToastUtills.showSuccessToast(this@SignupActivity, "User created successfully ")

                        // The 800 ms delay lets the success toast show before the login screen
                        // replaces this one.
                        Handler().postDelayed({
                            startActivity(Intent(this@SignupActivity,LoginActivity::class.java))
                            finish()
                        }, 800)
                    } else {
                        ToastUtills.showErrorToast(this@SignupActivity, "No data found")
                    }
                } else {
                    ToastUtills.showErrorToast(
                        this@SignupActivity,
                        "An error occurred please try again later"
                    )
                }
            }
        })

    }

}
