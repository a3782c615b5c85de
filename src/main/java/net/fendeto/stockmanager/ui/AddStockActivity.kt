/*
 * One screen serves both adding and editing a stock item. onCreate fixes the mode from the
 * launching intent and, when editing, fills the five fields and categoryId from the passed
 * StockResponse. Tapping the category field launches CategoryActivity for a result, and
 * onActivityResult replaces both categoryId and the shown name. Saving first checks that all five
 * fields are non-blank. saveStock then builds one StockRequest and sends it as either an update or
 * an add. categoryId must already be set, by prefill or by a pick, before that point.
 */
package net.fendeto.stockmanager.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.StockRequest
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adds a stock item, or updates the one passed under "stock" when "data" is "update".
 */
class AddStockActivity : AppCompatActivity() {

    /**
     * Request code that onActivityResult matches to recognise the category picker's result.
     */
    private val CATEGORY_REQUEST = 100
    var stock: StockResponse? = null
    var categoryId: String? = null
    var update: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_stock)

        // A missing extra gives null, which is not equal to "update", so the screen defaults to
        // add mode.
        update = intent.getStringExtra("data") == "update"
        CommonUtills.backHomeToolbar(findViewById<Toolbar>(R.id.toolbar), if (update) "Update stock" else "Add stock", this)

        if (update) {
            // Only read in update mode; its id later addresses the item to update.
            stock = intent.getSerializableExtra("stock") as StockResponse
            findViewById<EditText>(R.id.edProductName).setText(stock!!.purchaseName)
            findViewById<EditText>(R.id.edProductDesc).setText(stock!!.purchaseDesc)
            findViewById<EditText>(R.id.edQuantity).setText(stock!!.quantity)
            findViewById<EditText>(R.id.edBuyingPrice).setText(stock!!.buyingPrice)
            findViewById<EditText>(R.id.edCategory).setText(stock!!.category_name)
            // Keeps the existing category, so saving without picking again sends the same id.
            categoryId = stock!!.category
        }

        // The category is chosen on another screen instead of typed, so categoryId and the shown
        // name stay in step.
        findViewById<EditText>(R.id.edCategory).setOnClickListener {
            startActivityForResult(Intent(this, CategoryActivity::class.java), CATEGORY_REQUEST)
        }

        findViewById<Button>(R.id.btnSaveStock).setOnClickListener {
            if (ValidatorUtils.validate(
                    findViewById<EditText>(R.id.edProductName), findViewById<EditText>(R.id.edProductDesc),
                    findViewById<EditText>(R.id.edQuantity), findViewById<EditText>(R.id.edBuyingPrice),
                    findViewById<EditText>(R.id.edCategory)
                )
            ) {
                saveStock()
            } else {
                ToastUtills.showErrorToast(this, "All Inputs required ...")
            }
        }
    }

    private fun saveStock() {
        val name = findViewById<EditText>(R.id.edProductName).text.trim().toString()
        val desc = findViewById<EditText>(R.id.edProductDesc).text.trim().toString()
        val quantity = findViewById<EditText>(R.id.edQuantity).text.trim().toString()
        val price = findViewById<EditText>(R.id.edBuyingPrice).text.trim().toString()
        // Today's local calendar date with a fixed midnight time appended, so the time part is
        // always zero.
        val updated = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + "T00:00:00.0000Z"
        // Both ids come from the login details stored as JSON, and each fetchUserDetails call
        // parses them afresh.
        val userId = PrefManager.fetchUserDetails().user_id
        val shopId = PrefManager.fetchUserDetails().shop_id
        val stockRequest = StockRequest(updated, quantity, name, desc, price, categoryId!!, userId, shopId)

        // Update mode sends the same request body but targets the existing item by its id; add
        // mode creates a new item.
        val call: Call<StockResponse> = if (update) {
            ApiClient.getService().updateExistingStock(stock!!.id, stockRequest)
        } else {
            ApiClient.getService().addNewStock(stockRequest)
        }
        // The progress dialog opens before the request, and each callback closes it first,
        // whatever the outcome.
        showHideProgressBar.show(true, this, if (update) "Updating stock ..." else "Adding new stock ...")
        call.enqueue(object : Callback<StockResponse> {
            override fun onFailure(call: Call<StockResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@AddStockActivity, "")
                ToastUtills.showErrorToast(this@AddStockActivity, "An error occurred ${t.localizedMessage}")
            }

            override fun onResponse(call: Call<StockResponse>, response: Response<StockResponse>) {
                showHideProgressBar.show(false, this@AddStockActivity, "")
                // A successful status with an empty body is still treated as an error; only a
                // returned body closes the screen.
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        ToastUtills.showSuccessToast(this@AddStockActivity, "Successful ..")
                        finish()
                    } else {
                        ToastUtills.showErrorToast(this@AddStockActivity, "An error occurred, please try again later")
                    }
                } else if (response.code() == 400) {
                    ToastUtills.showErrorToast(this@AddStockActivity, response.errorBody()!!.charStream().readText())
                } else {
                    ToastUtills.showErrorToast(this@AddStockActivity, "Unable to complete")
                }
            }
        })
    }

    /**
     * A cancelled picker or any other request code leaves the current category in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CategoryActivity returns the chosen category under "data".
        if (requestCode == CATEGORY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            val category = data.getSerializableExtra("data") as CategoryResponse
            categoryId = category.id
            findViewById<EditText>(R.id.edCategory).setText(category.name)
        }
    }
}
