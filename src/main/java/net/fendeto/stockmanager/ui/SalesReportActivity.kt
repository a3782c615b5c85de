/*
 * Shows a sales report for a date range, with the sold items in a searchable list and totals for
 * buying price, selling price and profit. On start it loads the last seven days, and the date
 * filter dialog can later change the range through doFilter. Each range change calls
 * fetchAllSales, which recomputes the totals and rebuilds the adapter. Deleting a sale asks for
 * confirmation, calls the server's delete, and only then puts the sold quantity back into stock.
 * After that it reloads the stored range, so startDate and endDate must be set before any delete.
 */
package net.fendeto.stockmanager.ui

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.adapter.SellsReportAdapter
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.UpdateStockRequest
import net.fendeto.stockmanager.data.model.responses.SalesResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.DateInterface
import net.fendeto.stockmanager.utils.DateTimeUtils
import net.fendeto.stockmanager.utils.FormattedAmount
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.StatementDurationDialogFragement
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.showHideProgressBar
import retrofit2.Call
import retrofit2.Response

class SalesReportActivity : AppCompatActivity(), SellsReportAdapter.ClickListener, DateInterface.DatInterface {
    /**
     * Holds the range last requested, so updateStock can reload the same range after a delete;
     * getLast7days stores it as yyyy-MM-dd and doFilter stores whatever the dialog passes.
     */
    var startDate: String? = null
    var endDate: String? = null

    /**
     * Running sums rebuilt from zero on every successful non-empty response, so the totals never
     * carry over from an earlier range.
     */
    private var total_amount_sp: BigDecimal = BigDecimal.ZERO
    private var total_amount_bp: BigDecimal = BigDecimal.ZERO
    private var total_amount: BigDecimal = BigDecimal.ZERO

    /**
     * Stays null until the first non-empty response arrives; until then the search box has nothing
     * to filter.
     */
    private var myAdapter: SellsReportAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_report)

        val mtoolbar = findViewById<Toolbar>(R.id.toolBarSales)
        CommonUtills.backHomeToolbar(mtoolbar, "", this)

        // The divider and the layout manager are set once here; later fetches only swap in a new
        // adapter.
        findViewById<RecyclerView>(R.id.recyclerview)
            .addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            LinearLayoutManager(this)

        // Today's date as yyyy-MM-dd, used as the inclusive end of the default range.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val currentDate = sdf.format(Date())

        getLast7days(currentDate)

        // Opens the duration dialog without a container; the chosen range comes back through
        // doFilter. commitAllowingStateLoss lets the transaction commit even after state has been
        // saved.
        findViewById<ImageView>(R.id.menuDateFilter).setOnClickListener {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = StatementDurationDialogFragement.newInstance()
            transaction.add(fragment, "dateQuery")
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * The parameter becomes the end of the range, while the start is always worked out from the
     * device clock and not from this argument.
     */
    fun getLast7days(start: String) {
        // Like onCreate's, this formatter writes ASCII digits whatever the device locale; both
        // strings go straight into the request, so they must stay in the same yyyy-MM-dd form.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val calendar = Calendar.getInstance()
        // Goes back 7 days; with today 2024-05-10 the range starts at 2024-05-03.
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        val sevenDaysAgo: String = dateFormat.format(calendar.time)

        // The label puts two spaces before the dash, for example "2024-05-03  - 2024-05-10".
        val rangeDate = "$sevenDaysAgo  - $start"

        findViewById<TextView>(R.id.dateRenge).text = rangeDate
        startDate = sevenDaysAgo
        endDate = start

        fetchAllSales(startDate!!, endDate!!)
    }

    /**
     * Sends both bounds as midnight UTC timestamps of their days, for example 2024-05-03 becomes
     * 2024-05-03T00:00:00.0000Z. The user and shop ids are read from the stored user details for
     * each call.
     */
    private fun fetchAllSales(start: String, end: String) {
        val user_id = PrefManager.fetchUserDetails().user_id

        val call = ApiClient.service.getAllStockByDate(
            user_id,
            "$start" + "T00:00:00.0000Z",
            "$end" + "T00:00:00.0000Z",
            PrefManager.fetchUserDetails().shop_id
        )

        showHideProgressBar.show(true, this, "Fetching sales ...")

        call.enqueue(object : retrofit2.Callback<List<SalesResponse>> {
            override fun onResponse(
                call: Call<List<SalesResponse>>,
                response: Response<List<SalesResponse>>
            ) {
                showHideProgressBar.show(false, this@SalesReportActivity, "")
                // Retrofit gives a null body for a non-2xx status, so a server error lands in the
                // "No sales found" branch below.
                val salesResponse = response.body()

                if (salesResponse.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.salesReportPlaceHolder).visibility = View.VISIBLE
                    ToastUtills.showErrorToast(this@SalesReportActivity, "No sales found")
                    // hide the list
                    findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
                    // Empty results zero the summary labels without the "Total" prefixes that the
                    // non-empty branch writes.
                    findViewById<TextView>(R.id.tvBuyingPrice).text = "0.00"
                    findViewById<TextView>(R.id.tvSellingPrice).text = "0.00"
                    findViewById<TextView>(R.id.tvTotalProfit).text = "0.00"
                    return
                } else {
                    findViewById<TextView>(R.id.salesReportPlaceHolder).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE

                    total_amount_sp = BigDecimal.ZERO
                    total_amount_bp = BigDecimal.ZERO

                    // Each sale adds price times quantity to its total: buying 2.50, selling 4.00
                    // and quantity 3 add 7.50 and 12.00, giving a profit of 4.50.
                    salesResponse.forEach {
                        val buy_p = BigDecimal(it.buyingPrice)
                        val sel_p = BigDecimal(it.sellingPrice)
                        val qty = BigDecimal(it.sold_quantity)

                        val amount_bp = buy_p.multiply(qty)
                        val amount_sp = sel_p.multiply(qty)

                        total_amount_sp = total_amount_sp.add(amount_sp)
                        total_amount_bp = total_amount_bp.add(amount_bp)
                    }

                    val roundedBP = FormattedAmount.getFormatedAmount(total_amount_bp)
                    val roundedSP = FormattedAmount.getFormatedAmount(total_amount_sp)
                    // Profit is selling total minus buying total, so a loss shows as a negative
                    // amount.
                    val roundedTP =
                        FormattedAmount.getFormatedAmount(total_amount_sp.minus(total_amount_bp))

                    val totalBP = "Total B.P: $roundedBP"
                    val totalSP = "Total S.P: $roundedSP"
                    val totalTP = "Profit / Loss: $roundedTP"

                    findViewById<TextView>(R.id.tvBuyingPrice).text = totalBP
                    findViewById<TextView>(R.id.tvSellingPrice).text = totalSP
                    findViewById<TextView>(R.id.tvTotalProfit).text = totalTP

                    // A new adapter is built on every successful fetch, so any filter typed into
                    // the search box is not kept across reloads.
                    myAdapter = SellsReportAdapter(salesResponse, this@SalesReportActivity,
                        this@SalesReportActivity)
                    myAdapter!!.setData(salesResponse)

                    findViewById<RecyclerView>(R.id.recyclerview).adapter = myAdapter
                }
            }

            // On failure the list and totals keep showing the previous range's data.
            override fun onFailure(call: Call<List<SalesResponse>>, t: Throwable) {
                showHideProgressBar.show(false, this@SalesReportActivity, "")
                ToastUtills.showErrorToast(
                    this@SalesReportActivity,
                    "Failed to fetch sales, Kindly contact admin"
                )
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        val menuItem = menu.findItem(R.id.search_view)
        val searchView = menuItem.actionView as SearchView
        // Lifting the width cap lets the expanded search view fill the whole toolbar.
        searchView.maxWidth = Int.MAX_VALUE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves the submit to SearchView's default handling; filtering
                // already happens as the user types.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty query is passed to the filter too, so clearing the search box shows
                // every sale again.
                if (newText != null) {
                    myAdapter?.getFilter()?.filter(newText)
                }
                return true
            }
        })
        return true
    }

    override fun clickedItem(myModel: SalesResponse) {
        TODO("Not yet implemented")
    }

    override fun clickedUpdate(myModel: SalesResponse) {
        TODO("Not yet implemented")
    }

    override fun clickedDelete(myModel: SalesResponse) {
    }

    /**
     * Nothing is changed until the user taps "Yes", which starts deleteSales; "No" or tapping
     * outside only closes the dialog.
     */
    fun delete(myModel: SalesResponse) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure, Sold items will be returned to stock ?")
        builder.setCancelable(true)
        builder.setPositiveButton("Yes"
        ) { _, _ ->
            deleteSales(myModel) }
        builder.setNegativeButton("No"
        ) { dialog, _ -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun editCategory(sale: SalesResponse) {
        TODO("Not yet implemented")
    }

    /**
     * The adapter's delete action comes through here, so a row's delete always asks for
     * confirmation first.
     */
    override fun deleteCategory(sale: SalesResponse) {
        delete(sale)
    }

    override fun showProfitLoss(sale: SalesResponse) {
        displayProfitLoss(sale)
    }

    override fun setDate(date: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Called by the duration dialog. It stores the range before fetching, so a later stock update
     * reloads this range and not the default one. A null start or end throws at the !! checks.
     */
    override fun doFilter(start: String?, end: String?, date_range: String?) {
        startDate = start
        endDate = end

        findViewById<TextView>(R.id.dateRenge).text = date_range

        fetchAllSales(start!!, end!!)
    }

    /**
     * Runs the two-step delete: the sale is removed on the server, and only after a 200 or 204
     * does updateStock put the quantity back.
     */
    fun deleteSales(salesResponse: SalesResponse) {
        val call = ApiClient.service.deleteSale(
            salesResponse.id
        )

        showHideProgressBar.show(true, this, "Deleting sales ...")

        call.enqueue(object : retrofit2.Callback<SalesResponse> {
            override fun onResponse(
                call: Call<SalesResponse>,
                response: Response<SalesResponse>
            ) {
                showHideProgressBar.show(false, this@SalesReportActivity, "")
                if (response.isSuccessful) {
                    // Other 2xx codes also pass isSuccessful, but only 200 and 204 go on to the
                    // stock update.
                    if (response.code() == 204 || response.code() == 200) {
                        updateStock(salesResponse)
                    }else{
                        ToastUtills.showErrorToast(
                            this@SalesReportActivity, "An error occurred, please try again later"
                        )
                    }
                }else{
                    ToastUtills.showErrorToast(this@SalesReportActivity, "Unable to complete")
                }
            }
            override fun onFailure(call: Call<SalesResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@SalesReportActivity, "")
                ToastUtills.showErrorToast(
                    this@SalesReportActivity, "An error occurred " + t.localizedMessage
                )
            }
        })
    }

    fun updateStock(salesResponse: SalesResponse) {
        // The stock change is stamped with today's date at midnight UTC, in the same form the
        // sales query uses.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val currentDate = sdf.format(Date())

        // New stock level = purchase_quantity + sold_quantity of the deleted sale, e.g. 5 left
        // plus 3 sold gives 8. The server fills purchase_quantity from the product's stock at the
        // time the sales are listed, so later restocks and sales are kept.
        val qty = salesResponse.purchase_quantity.add(BigDecimal(salesResponse.sold_quantity))

        val call = ApiClient.service.updateStock(
            salesResponse.p_id,
            UpdateStockRequest(qty, "$currentDate" + "T00:00:00.0000Z")
        )

        showHideProgressBar.show(true, this, "Updating stock")

        call.enqueue(object : retrofit2.Callback<StockResponse> {
            override fun onResponse(
                call: Call<StockResponse>,
                response: Response<StockResponse>
            ) {
                showHideProgressBar.show(false, this@SalesReportActivity, "")

                val stockResponse = response.body()
                if (response.isSuccessful) {
                    // Success needs a parsed body as well as a 2xx status; the list then reloads
                    // the stored range so the deleted sale and its totals drop out.
                    if (stockResponse != null) {
                        ToastUtills.showSuccessToast(
                            this@SalesReportActivity,
                            "Successful .."
                        )

                        fetchAllSales(startDate!!, endDate!!)
                    }
                    else {
                        ToastUtills.showErrorToast(
                            this@SalesReportActivity, "An error occurred, please try again later"
                        )
                    }
                }else{
                    ToastUtills.showErrorToast(this@SalesReportActivity, "Unable to complete")
                }
            }
            override fun onFailure(call: Call<StockResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@SalesReportActivity, "")
                ToastUtills.showErrorToast(
                    this@SalesReportActivity, "An error occurred " + t.localizedMessage
                )
            }
        })
    }

    /**
     * Builds a per-sale dialog showing how each total is reached, for example "4.00 * 3 = 12.00"
     * for the selling side, and their difference as profit.
     */
    private fun displayProfitLoss(salesResponse: SalesResponse) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        // The layout is inflated with a null root because the dialog supplies its own parent.
        val dialogView: View = inflater.inflate(R.layout.row_proft_loss, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()

        val sp = dialogView.findViewById<TextView>(R.id.totalSpr)
        val bp = dialogView.findViewById<TextView>(R.id.totalBpr)
        val profit = dialogView.findViewById<TextView>(R.id.totalPlr)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)

        val qty = salesResponse.sold_quantity
        val sl_amount = salesResponse.sellingPrice
        val bt_amount = salesResponse.buyingPrice

        val sl_amount_total = (BigDecimal(sl_amount).multiply(BigDecimal(qty)))
        val bt_amount_total = (BigDecimal(bt_amount).multiply(BigDecimal(qty)))

        val spro = "$sl_amount * $qty = $sl_amount_total"
        val bpro = "$bt_amount * $qty = $bt_amount_total"

        val profitAmount = sl_amount_total.minus(bt_amount_total)

        // The sale date is converted from yyyy-MM-dd'T'HH:mm:ss'Z' to yyyy-MM-dd for the title.
        tvTitle.text = "Name: ${salesResponse.purchase_name} , Date ${DateTimeUtils.parseDateTime(salesResponse.dateSold, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd")} "
        bp.text = bpro
        sp.text = spro
        // Unlike the screen totals, this profit is shown through BigDecimal's own toString and not
        // FormattedAmount.
        profit.text = profitAmount.toString().trim()

        btnClose.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.show()
    }
}
