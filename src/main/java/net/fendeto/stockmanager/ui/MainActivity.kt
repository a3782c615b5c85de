/*
 * Shows the stock of the logged-in user's shop and lets the user sell, update, delete and search
 * it. onResume calls fetchAllStock, so the list is fetched again each time this screen comes to
 * the front, for example after returning from AddStockActivity or SellActivity. Each non-empty
 * response builds a new StockAdapter. The toolbar search filters whichever adapter is current. A
 * delete asks for confirmation, calls the API and then refetches instead of editing the list
 * locally. Every request shows the progress bar first and hides it in both callbacks.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.adapter.StockAdapter
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.showHideProgressBar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists a shop's stock, filters it from the toolbar search, and opens selling, adding or logout
 * from here. Implements the adapter's click callbacks: sell, update (during the trial or after a
 * purchase) and delete after a confirm.
 */
class MainActivity : AppCompatActivity(), StockAdapter.ClickListener {
    /**
     * Null until the first non-empty fetch. It is replaced on each later one, so search always
     * filters the latest list.
     */
    private var myAdapter: StockAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // An empty title keeps the action bar from showing the default activity label in the
        // toolbar.
        supportActionBar?.setTitle("")
        val myList = findViewById<RecyclerView>(R.id.recyclerview)
        // No adapter is attached here. fetchAllStock attaches one once data arrives.
        myList.layoutManager = LinearLayoutManager(this)

        val logoutBtn = findViewById<ImageView>(R.id.logOut)
        logoutBtn.setOnClickListener {
            showLogout()
        }


        val btnAddStock = findViewById<FloatingActionButton>(R.id.btnAddStock)
        btnAddStock.setOnClickListener {
            // Started with no extras, unlike clickedUpdate, which passes "stock" and "data" =
            // "update".
            startActivity(Intent(this,AddStockActivity::class.java))
        }
    }

    override fun clickedItem(myModel: StockResponse) {
        val intent = Intent(this, SellActivity::class.java)
        // The whole model is passed as an extra, so StockResponse must be a type putExtra accepts,
        // such as Serializable or Parcelable.
        intent.putExtra("data", myModel)
        startActivity(intent)
    }

    override fun clickedUpdate(myModel: StockResponse) {
        // The update is blocked only when both flags are false. Either a trial or a purchase alone
        // is enough to continue.
        if (!PrefManager.isTrial() && !PrefManager.isPurchase()) {
            ToastUtills.showInfoToast(
                this,
                "You have exhausted your trial days, Kindly upgrade premium for unlimited services"
            )
            return
        }
        val intent = Intent(this, AddStockActivity::class.java)
        intent.putExtra("stock", myModel)
        // Here "data" carries the string "update". In clickedItem the same key carries the model,
        // but for a different activity.
        intent.putExtra("data", "update")
        startActivity(intent)
    }

    override fun clickedDelete(myModel: StockResponse) {
        val alert = AlertDialog.Builder(this)
        alert.setMessage("Are you sure ?")
        alert.setCancelable(true)
        // The request is sent only on Yes. No, or tapping outside the dialog since it is
        // cancelable, dismisses it without a call.
        alert.setPositiveButton("Yes") { _, _ -> deleteStockById(myModel) }
        alert.setNegativeButton("No") { dialog, _ -> dialog.cancel() }
        alert.create().show()
    }

    private fun deleteStockById(myModel: StockResponse) {
        showHideProgressBar.show(true, this, "Deleting stock ...")
        // Requires a non-null id. A null id throws here, after the progress bar has already been
        // shown.
        ApiClient.service.deleteStock(myModel.id!!).enqueue(object : Callback<StockResponse> {
            override fun onResponse(call: Call<StockResponse>, response: Response<StockResponse>) {
                showHideProgressBar.show(false, this@MainActivity, "")
                if (response.isSuccessful) {
                    ToastUtills.showSuccessToast(this@MainActivity, "Delete Successful ..")
                    // Refetching rebuilds the list and the adapter from the server, so the removed
                    // row disappears.
                    fetchAllStock()
                } else {
                    // Any non-2xx status lands here. The error body is not read.
                    ToastUtills.showErrorToast(this@MainActivity, "Unable to complete")
                }
            }

            override fun onFailure(call: Call<StockResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@MainActivity, "")
                ToastUtills.showErrorToast(this@MainActivity, "An error occurred " + t.localizedMessage)
            }
        })
    }

    private fun fetchAllStock() {
        showHideProgressBar.show(true, this, "Fetching stock ..")
        // user_id and shop_id come from the stored login details, so this needs a saved login.
        val stocks = ApiClient.service.getStockByShop(
            PrefManager.fetchUserDetails().user_id, PrefManager.fetchUserDetails().shop_id
        )
        stocks.enqueue(object : Callback<List<StockResponse>> {
            override fun onFailure(call: Call<List<StockResponse>>, t: Throwable) {
                showHideProgressBar.show(false, this@MainActivity, "Fetching stock ..")
                val rvStock = findViewById<RelativeLayout>(R.id.rvStock)
                // The list container is hidden and the error text is set. tvError's visibility
                // itself is not changed here.
                rvStock.visibility = View.GONE
                val tvError = findViewById<TextView>(R.id.tvError)
                tvError.text = "An error occurred " + t.localizedMessage
                ToastUtills.showErrorToast(
                    this@MainActivity,
                    "Failed to fetch stock, Kindly contact admin"
                )
            }

            override fun onResponse(
                call: Call<List<StockResponse>>,
                response: Response<List<StockResponse>>
            ) {
                showHideProgressBar.show(false, this@MainActivity, "Fetching stock ..")
                val body = response.body()
                // Retrofit gives a null body for non-2xx responses. So a server error and an empty
                // list both end up showing "No stock found".
                if (body == null || body.isEmpty()) {
                    val rvStock = findViewById<RelativeLayout>(R.id.rvStock)
                    rvStock.visibility = View.GONE
                    val tvError = findViewById<TextView>(R.id.tvError)
                    tvError.text = "No stock found "
                    ToastUtills.showErrorToast(this@MainActivity, "No stock found")
                } else {
                    findViewById<RelativeLayout>(R.id.rvStock).visibility = View.VISIBLE
                    // The same list is given to the constructor and to setData before the adapter
                    // is attached.
                    myAdapter = StockAdapter(body, this@MainActivity, this@MainActivity)
                    myAdapter!!.setData(body)
                    val myList = findViewById<RecyclerView>(R.id.recyclerview)
                    myList.adapter = myAdapter
                }
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        val search = menu.findItem(R.id.search_view)
        val searchView = search.actionView as SearchView
        // Without this, the expanded search view stays narrower than the toolbar.
        searchView.maxWidth = Int.MAX_VALUE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to SearchView's default handling. Filtering
                // already happens on each change below.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty query reaches the filter too, so clearing it shows all stock again.
                if (newText != null) {
                    // The adapter only exists once stock has been loaded
                    myAdapter?.filter?.filter(newText)
                }
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The search item is handled by its action view, so its click is consumed here.
        return if (id == R.id.search_view) {
            true
        } else super.onOptionsItemSelected(item)
    }

    fun showLogout() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage("Logout ?")
        builder.setCancelable(true)

        builder.setPositiveButton(
            "Yes"
        ) { dialog, id ->
            PrefManager.clearPrefs()
            startActivity(Intent(this@MainActivity,LoginActivity::class.java))
            finish()
        }

        builder.setNegativeButton(
            "No"
        ) { dialog, id -> dialog.cancel() }

        val alert: AlertDialog = builder.create()
        alert.show()
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate covers both the first display and every return to
        // this screen.
        fetchAllStock()
    }

}
