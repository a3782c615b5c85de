/*
 * Records a sale of one stock item and then writes the reduced piece count back to the server. The
 * item arrives in the launching intent, the save button checks the inputs against the stored
 * quantity, and performSale posts the sale. Only a successful sale response with a body triggers
 * updateStock, which sends the remaining count for the item's id and then returns to the
 * dashboard. Both requests work out the remaining count the same way, from the product's quantity
 * minus the pieces field read at send time. The date field starts at today's date and is replaced
 * through the date picker's setDate callback.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_sell.*

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.SalesRequest
import net.fendeto.stockmanager.data.model.request.UpdateStockRequest
import net.fendeto.stockmanager.data.model.responses.SalesResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.DateInterface
import net.fendeto.stockmanager.utils.DatePickerFragment
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SellActivity : AppCompatActivity(), DateInterface.DatInterface {
    lateinit var adView: AdView
    var product: StockResponse? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell)
        CommonUtills.backHomeToolbar(toolBar, "", this)
        // Locale.US keeps the digits ASCII whatever the device locale is, and the yyyy-MM-dd text
        // is later extended into a timestamp by appending a fixed time suffix.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val currDate = df.format(Date())

        et_date.setText(currDate)
        adView=findViewById(R.id.adView)

        val adRequest = AdRequest.Builder().build()
        // Ads load only when PrefManager reports no purchase, so the ad view stays empty for
        // paying users.
        if (!PrefManager.isPurchase()){
            adView.loadAd(adRequest)
        }

        // The launching screen must put a StockResponse under the key "data", because the cast
        // here does not accept a missing extra.
        product = intent.getSerializableExtra("data") as StockResponse
        val productTitle = "Perform Sale  ( ${product!!.purchaseName}) "
        val remainingStock = "Remaining pieces: ${product!!.quantity}"
        tvProductName.text = productTitle
        tvRemainingStock.text = remainingStock

        et_date.setOnClickListener {
            val datePicker = DatePickerFragment.newInstance(this)
            datePicker.show(supportFragmentManager, "services")
        }
        btn_save.setOnClickListener {
            if (ValidatorUtils.validate(etPrice, etPieces, et_date)) {
                val pieces = etPieces.text.trim().toString()
                // Both counts are compared as BigDecimal: with stock "10" and an entry of "3", 10
                // >= 3 lets the sale proceed; an entry of "12" shows the low-stock toast naming
                // 10.
                val stockQuantity = BigDecimal(product!!.quantity!!)
                val enteredQuantity = BigDecimal(pieces)
                if (product != null && stockQuantity >= enteredQuantity) {
                    performSale()
                } else {
                    ToastUtills.showErrorToast(this, "Remaining stock is low .. $stockQuantity")
                }
            } else {
                ToastUtills.showErrorToast(this, "All Inputs required ...")
            }
        }
    }

    private fun performSale() {
        val price = etPrice.text.trim().toString()
        val quantity = etPieces.text.trim().toString()
        // The picked date gets "T00:00:00.0000Z" appended, so every sale is stamped at midnight
        // UTC of the chosen day.
        val saleDate = et_date.text.trim().toString()+"T00:00:00.0000Z"
        val userId = PrefManager.fetchUserDetails().user_id
        val shopId = PrefManager.fetchUserDetails().shop_id
        // With quantity 10 and 3 pieces sold, remPieces is 7, and it is sent with the sale record.
        val remPieces = BigDecimal(product!!.quantity).subtract(BigDecimal(quantity))

        val call: Call<SalesResponse> = ApiClient.getService()
            .preformSales(
                SalesRequest(
                    saleDate, price, product!!.buyingPrice!!,
                    quantity, remPieces, product!!.id!!, userId, shopId,
                )
            )
        // The progress bar is shown before the call is queued, and each callback hides it before
        // anything else.
        showHideProgressBar.show(true, this, "Performing sale ...")
        call.enqueue(object : Callback<SalesResponse> {
            override fun onFailure(call: Call<SalesResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@SellActivity, "")
                ToastUtills.showErrorToast(this@SellActivity, "An error occurred ${t.localizedMessage}")
            }

            override fun onResponse(
                call: Call<SalesResponse>,
                response: Response<SalesResponse>
            ) {
                showHideProgressBar.show(false, this@SellActivity, "")
                // Stock is reduced only after the sale is stored and returns a body; on any
                // failure this screen stays open and no stock update is sent.
                if (response.isSuccessful) {
                    val res = response.body()
                    if (res != null) {
                        updateStock()
                    } else {
                        ToastUtills.showErrorToast(this@SellActivity, "No data found")
                    }
                } else {
                    ToastUtills.showErrorToast(this@SellActivity, "Unable to complete sale")
                }
            }
        })
    }

    private fun updateStock() {
        val quantity = etPieces.text.trim().toString()
        val myDate = et_date.text.trim().toString()+"T00:00:00.0000Z"
        // This is recomputed from the same unchanged product quantity and the pieces field as it
        // is now, so it repeats the performSale value, for example 10 − 3 = 7.
        val remPieces = BigDecimal(product!!.quantity).subtract(BigDecimal(quantity))
        val call: Call<StockResponse> = ApiClient.getService()
            .updateStock(
                product!!.id!!, UpdateStockRequest(remPieces, myDate)
            )
        showHideProgressBar.show(true, this, "Updating stock ...")
        call.enqueue(object : Callback<StockResponse> {
            override fun onFailure(call: Call<StockResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@SellActivity, "")
                ToastUtills.showErrorToast(this@SellActivity, "An error occurred ${t.localizedMessage}")
            }

            override fun onResponse(
                call: Call<StockResponse>,
                response: Response<StockResponse>
            ) {
                showHideProgressBar.show(false, this@SellActivity, "")
                if (response.isSuccessful) {
                    val res = response.body()
                    if (res != null) {
                        ToastUtills.showSuccessToast(this@SellActivity, "Sale successful ..")
                        // Short delay, then move to the dashboard; this screen closes, as its
                        // remaining count is now stale.
                        Handler().postDelayed({
                            startActivity(Intent(this@SellActivity, DashboardActivity::class.java))
                            finish()
                        }, 800)
                    } else {
                        ToastUtills.showErrorToast(this@SellActivity, "No data found")
                    }
                } else {
                    ToastUtills.showErrorToast(this@SellActivity, "Unable to complete sale")
                }
            }
        })
    }

    /**
     * The date picker calls this with the chosen date, replacing today's default in the field.
     */
    override fun setDate(date: String?) {
        et_date.setText(date)
    }

    override fun doFilter(start: String?, end: String?, date_range: String?) {
        TODO("Not yet implemented")
    }
}
