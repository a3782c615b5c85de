/*
 * Loads the stored user's categories for their shop, lists them in a RecyclerView through
 * CategoryReportAdapter, and shows a placeholder text when none come back. Each non-empty fetch
 * builds a new adapter and stores it in categoryAdapter, which the toolbar search filters, so
 * typing has no effect until the first rows arrive. A fetch runs on create, on every restart and
 * after each successful delete. Each network call shows the progress overlay before it is enqueued
 * and hides it in both of its callbacks.
 */
package net.fendeto.stockmanager.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.adapter.CategoryReportAdapter
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.utils.CommonUtills
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.showHideProgressBar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the current user's categories in a searchable list; a row's edit opens CategoryActivity's
 * edit sheet for it and its delete asks for a confirm. The click callback throws if invoked.
 */
class CategoryReportActivity : AppCompatActivity(), CategoryReportAdapter.ClickListener {

    /**
     * Set only when a fetch returns rows; an empty result detaches the adapter from the list but
     * leaves this field holding the previous one.
     */
    var categoryAdapter: CategoryReportAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_report)
        CommonUtills.backHomeToolbar(findViewById<Toolbar>(R.id.toolBarReport), "", this@CategoryReportActivity)

        // The divider and layout manager are set once here, so each adapter attached later lays
        // out vertically without further setup.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(
            DividerItemDecoration(
                this@CategoryReportActivity, DividerItemDecoration.VERTICAL
            )
        )
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(this@CategoryReportActivity
        )

        // This is the first load; onRestart and a successful delete reload through the same
        // method.
        fetchAllCategory()
    }

    private fun fetchAllCategory() {

        // Both the user id and the shop id come from the stored login details, so the list covers
        // only that user and shop.
        val user_id = PrefManager.fetchUserDetails().user_id

        val apiService = ApiClient.getService()

        // The overlay is shown before the request is enqueued, and each callback below hides it
        // first.
        showHideProgressBar.show(true, this, "Fetching category report ...")
        apiService.getCategoryByUser(
            user_id, PrefManager.fetchUserDetails().shop_id
        ).enqueue(object : Callback<List<CategoryResponse>> {

            override fun onResponse(
                call: Call<List<CategoryResponse>>, response: Response<List<CategoryResponse>>
            ) {
                showHideProgressBar.show(false, this@CategoryReportActivity, "")
                val allData = response.body()

                // A null body (including an unsuccessful HTTP response) and an empty list are
                // treated the same: placeholder shown, old rows dropped.
                if (allData == null || allData.isEmpty()) {
                    findViewById<TextView>(R.id.categoryReportPlaceHolder).visibility = TextView.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerview).adapter = null
                    ToastUtills.showErrorToast(this@CategoryReportActivity, "No category found")
                } else {

                    findViewById<TextView>(R.id.categoryReportPlaceHolder).visibility = TextView.GONE
                    categoryAdapter = CategoryReportAdapter(allData, this@CategoryReportActivity)
                    // setData is called with the same list the constructor already received.
                    categoryAdapter!!.setData(allData)
                    // Attaching the new adapter replaces any earlier one, so a refetch redraws the
                    // whole list.
                    findViewById<RecyclerView>(R.id.recyclerview).adapter = categoryAdapter
                }
            }

            // On a network or conversion failure the current rows and the placeholder state stay
            // as they were.
            override fun onFailure(call: Call<List<CategoryResponse>>, t: Throwable) {
                showHideProgressBar.show(false, this@CategoryReportActivity, "")
                ToastUtills.showErrorToast(
                    this@CategoryReportActivity, "Failed to fetch category report, Kindly contact admin"
                )
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu, menu)
        val menuItem = menu.findItem(R.id.search_view)
        val searchView = menuItem.actionView as SearchView
        // Int.MAX_VALUE lets the expanded search view take the full toolbar width.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to SearchView's default handling, since filtering
                // already happens on each change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    // Clearing the query filters with "", which shows the full list again.
                    categoryAdapter?.filter?.filter(it)
                }
                return true
            }
        })
        return true
    }

    override fun clickCategory(categoryResponse: CategoryResponse) {
        TODO("Not yet implemented")
    }

    /**
     * The row is passed under the "edit" extra and no result is awaited; the list refreshes
     * through onRestart when this screen returns to the foreground.
     */
    override fun editCategory(categoryResponse: CategoryResponse) {
        val intent = Intent(this, CategoryActivity::class.java)
        intent.putExtra("edit", categoryResponse)
        startActivity(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the edit screen: shows the new name.
        fetchAllCategory()
    }

    override fun deleteCategory(categoryResponse: CategoryResponse) {
        // Cancelable means back or an outside tap closes the dialog without deleting, the same as
        // "No".
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure ?")
        builder.setCancelable(true)
        builder.setPositiveButton("Yes") { _, _ -> deleteCategoryById(categoryResponse) }
        builder.setNegativeButton("No") { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }

    private fun deleteCategoryById(categoryResponse: CategoryResponse) {
        showHideProgressBar.show(true, this, "Deleting category ...")
        // The delete uses the row's id and is enqueued, so the dialog is already gone when the
        // result arrives.
        ApiClient.service.deleteCategory(categoryResponse.id!!).enqueue(object : Callback<CategoryResponse> {
            override fun onResponse(call: Call<CategoryResponse>, response: Response<CategoryResponse>) {
                showHideProgressBar.show(false, this@CategoryReportActivity, "")
                // On success the whole list is fetched again rather than the row being removed
                // locally.
                if (response.isSuccessful) {
                    ToastUtills.showSuccessToast(this@CategoryReportActivity, "Successful ..")
                    fetchAllCategory()
                } else {
                    // A non-2xx status leaves the list unchanged.
                    ToastUtills.showErrorToast(this@CategoryReportActivity, "Unable to complete")
                }
            }

            override fun onFailure(call: Call<CategoryResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@CategoryReportActivity, "")
                ToastUtills.showErrorToast(this@CategoryReportActivity, "An error occurred ${t.localizedMessage}")
            }
        })
    }
}
