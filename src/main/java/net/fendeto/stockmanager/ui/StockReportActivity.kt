/*
 * Shows the signed-in shop's stock list from the server, with its total value, search filtering,
 * and edit and delete actions. onCreate sets up the list and calls fetchAllStock, whose callback
 * computes total_amount and builds a new adapter from the result. Search text goes to that
 * adapter's filter, so it has no effect until a fetch has returned items. Deleting follows
 * deleteCategory, then the deleteStock confirmation, then deleteStockById, and a successful delete
 * calls fetchAllStock again so the list and total are rebuilt.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.adapter.StockReportAdapter
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.FormattedAmount
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.showHideProgressBar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StockReportActivity : AppCompatActivity(), StockReportAdapter.ClickListener {

    /**
     * Stays null until a fetch returns at least one item; the search listener reads it with ?. so
     * typing before then does nothing.
     */
    private var myAdapter: StockReportAdapter? = null
    /**
     * Sum of buyingPrice times quantity over all fetched items; it is reset to zero at the start
     * of every non-empty fetch result.
     */
    private var total_amount = BigDecimal.ZERO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_report)

        val toolbar: Toolbar = findViewById(R.id.toolBarStock)
        CommonUtills.backHomeToolbar(toolbar, "", this)

        // The divider is added once here, while each fetch only swaps the adapter, so dividers are
        // never stacked.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(this)


        fetchAllStock()

    }

    private fun fetchAllStock() {
        showHideProgressBar.show(true, this, "Fetching stock ...")
        // Both ids come from the stored user details, so the list is scoped to that user's shop.
        val call = ApiClient.service.getStockByShop(PrefManager.fetchUserDetails().user_id, PrefManager.fetchUserDetails().shop_id)
        call.enqueue(object : Callback<List<StockResponse>> {
            override fun onResponse(
                call: Call<List<StockResponse>>,
                response: Response<List<StockResponse>>
            ) {
                // The progress bar is hidden first so that the empty-result early return also
                // dismisses it.
                showHideProgressBar.show(false, this@StockReportActivity, "")
                val stockItem = response.body()
                // Retrofit returns a null body for non-2xx responses, so an error status also ends
                // here with the placeholder and the "No stock found" toast.
                if (stockItem == null || stockItem.isEmpty()) {
                    findViewById<TextView>(R.id.stockReportPlaceHolder).visibility = View.VISIBLE
                    // Detaching the adapter clears rows left from an earlier fetch, e.g. after the
                    // last item was deleted.
                    findViewById<RecyclerView>(R.id.recyclerview).adapter = null
                    ToastUtills.showErrorToast(this@StockReportActivity, "No stock found")
                    return
                }
                findViewById<TextView>(R.id.stockReportPlaceHolder).visibility = View.GONE
                // Recompute the total from scratch on every fetch
                total_amount = BigDecimal.ZERO
                for (i in 0 until stockItem.size) {
                    // Both fields must be non-null; e.g. buying price 12.5 and quantity 4 add 50.0
                    // to the total.
                    val b: BigDecimal = stockItem[i].buyingPrice!!.toBigDecimal().multiply(
                        stockItem[i].quantity!!.toBigDecimal()
                    )
                    total_amount = total_amount.add(b)
                }
                findViewById<TextView>(R.id.card_total_Stock).setText("Stock Amount: ${FormattedAmount.getFormatedAmount(total_amount)}")
                // Rows are shown in reverse of the server order; the total was computed before
                // reversing, and order does not change it.
                val reversedList = stockItem.reversed()
                myAdapter = StockReportAdapter(reversedList, this@StockReportActivity, this@StockReportActivity)
                myAdapter!!.setData(reversedList)
                findViewById<RecyclerView>(R.id.recyclerview).adapter = myAdapter
            }

            // On a network or parsing failure the previous list and total stay on screen.
            override fun onFailure(call: Call<List<StockResponse>>, t: Throwable) {
                showHideProgressBar.show(false, this@StockReportActivity, "")
                ToastUtills.showErrorToast(this@StockReportActivity, "Failed to fetch stock, Kindly contact admin")
            }


        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        val item: MenuItem = menu.findItem(R.id.search_view)
        // The menu resource must declare a SearchView as the action view of search_view, or this
        // cast throws.
        val searchView: SearchView = item.getActionView() as SearchView
        // Int.MAX_VALUE lets the expanded search field fill the toolbar width.
        searchView.setMaxWidth(Int.MAX_VALUE)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each keystroke.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    // An empty string is passed on too, so clearing the field re-filters with no
                    // text.
                    myAdapter?.getFilter()?.filter(newText)
                }
                return true
            }
        })
        return true
    }

    override fun clickedItem(myModel: StockResponse) {
        TODO("Not yet implemented")
    }

    override fun clickedUpdate(myModel: StockResponse) {
        TODO("Not yet implemented")
    }

    override fun editCategory(stock: StockResponse) {
        // Editing is allowed only while the trial is active or the app has been purchased.
        if (!PrefManager.isTrial() && !PrefManager.isPurchase()) {
            ToastUtills.showInfoToast(this, "You have exhausted your trial days, Kindly upgrade premium for unlimited services")
            return
        }

        // The stock is passed under "stock" with mode "update"; only onCreate and a successful
        // delete refetch, so returning from that screen does not reload this list.
        startActivity(Intent(this, AddStockActivity::class.java).
        putExtra("stock", stock).
        putExtra("data", "update"))
    }

    override fun deleteCategory(stock: StockResponse) {
        // Deletion always goes through the confirmation dialog first.
        deleteStock(stock)
    }

    override fun clickedDelete(myModel: StockResponse) {
    }

    override fun moreDetails(stock: StockResponse) {
    }

    fun deleteStock(myModel: StockResponse) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure ?")
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Yes"
        ) { dialog, which -> deleteStockById(myModel) }
        builder.setNegativeButton(
            "No"
        ) { dialog, which -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun deleteStockById(myModel: StockResponse) {
        val service = ApiClient.service
        showHideProgressBar.show(true, this@StockReportActivity, "Deleting stock ...")
        // The stock id must be non-null here.
        service.deleteStock(myModel.id!!).enqueue(object : Callback<StockResponse> {
            override fun onResponse(
                call: Call<StockResponse>,
                response: Response<StockResponse>
            ) {
                showHideProgressBar.show(false, this@StockReportActivity, "")
                if (!response.isSuccessful) {
                    ToastUtills.showErrorToast(this@StockReportActivity, "Unable to complete")
                    return
                }
                // A success code other than 200 or 204, such as 201, falls through to the error
                // toast.
                if (response.code() == 204 || response.code() == 200) {
                    ToastUtills.showSuccessToast(this@StockReportActivity, "Delete Successful ..")
                    // The refetch rebuilds both the list and the total from the server.
                    fetchAllStock()
                } else {
                    ToastUtills.showErrorToast(this@StockReportActivity, "An error occurred, please try again later")
                }
            }

            override fun onFailure(call: Call<StockResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@StockReportActivity, "")
                ToastUtills.showErrorToast(this@StockReportActivity, "An error occurred ${t.localizedMessage}")
            }

        })
    }
}
