/*
 * Lists one shop's categories from the remote API, lets the user add, rename or delete them, and
 * can hand a picked category back to the screen that opened it. The list sits in a RecyclerView
 * that the toolbar search filters. One bottom sheet form does both adding and renaming, and the
 * updateCategory flag picks which request the save button sends. Adapter callbacks store the
 * chosen row in categoryResponse, and the update and delete requests later read its id from there.
 * After each successful add, update or delete, the sheet is hidden and the whole list is fetched
 * again.
 */
package net.fendeto.stockmanager.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.adapter.CategoryAdapter
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.CategoryRequest
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.utils.ClearEditText
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.ToastUtills
import net.fendeto.stockmanager.utils.ValidatorUtils
import net.fendeto.stockmanager.utils.showHideProgressBar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also serves as the adapter's click listener, so row taps, edit taps and delete taps all come
 * back here.
 */
class CategoryActivity : AppCompatActivity(), CategoryAdapter.ClickListener {

    var categoryAdapter: CategoryAdapter? = null
    /**
     * Holds the row last chosen for edit or delete. It must be set by editCategory or
     * deleteCategory(row) before updateCategory() or deleteCategory() runs, since both read its id
     * with !!.
     */
    var categoryResponse: CategoryResponse? = null
    var sheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Is false when the sheet is opened from the floating button (new category) and true when it
     * is opened by editCategory. The save button reads it to choose between an add request and an
     * update request.
     */
    var updateCategory: Boolean = false


    /**
     * Sets up the toolbar, the list and the bottom sheet, starts the first fetch, and wires the
     * floating button and the save button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = ""



        // A vertical linear layout with divider lines; the adapter itself is attached only when a
        // fetch returns rows.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        fetchAllCategory()

        // Must be assigned before any later code uses sheetBehavior!!, including the "edit" extra
        // at the end of onCreate, which calls editCategory.
        sheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.new_category))

        // The callback does nothing, so sheet drags and state changes have no side effects.
        sheetBehavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        findViewById<FloatingActionButton>(R.id.material_design_android_floating_action_menu).setOnClickListener {

            updateCategory = false

            // Toggles the sheet: from collapsed or hidden it expands, and a second tap collapses
            // it rather than hiding it.
            if (sheetBehavior!!.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED

            }


        }

        findViewById<Button>(R.id.btn_save_category).setOnClickListener {
            // Nothing is sent unless ValidatorUtils.validate accepts the name field; otherwise
            // only a toast is shown.
            if (ValidatorUtils.validate(findViewById<EditText>(R.id.edCategoryName))) {

                if (updateCategory) {
                    updateCategory()
                } else {
                    addNewCategory()
                }


            } else {
                ToastUtills.showErrorToast(this, "All Inputs required ...")
            }


        }

        // The category report hands a row here to be renamed in the edit sheet.
        (intent.getSerializableExtra("edit") as CategoryResponse?)?.let { editCategory(it) }

    }

    /**
     * Sends the trimmed name with the stored user and shop ids as a new category, then reports the
     * result with a toast.
     */
    fun addNewCategory() {

        // Trimming means a name entered as "  Tools " is sent as "Tools".
        val categoryName = findViewById<EditText>(R.id.edCategoryName).text.trim().toString()
        val userId = PrefManager.fetchUserDetails().user_id
        val shopId = PrefManager.fetchUserDetails().shop_id
        val usersService = ApiClient.service
        val categoryRequest = CategoryRequest(categoryName, userId, shopId)
        // The progress indicator is hidden first in both onFailure and onResponse, so every
        // outcome of the call closes it.
        showHideProgressBar.show(true, this, "Adding new category ..")
        usersService.addNewCategory(categoryRequest).enqueue(object : Callback<CategoryResponse> {
            override fun onFailure(call: Call<CategoryResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                ToastUtills.showErrorToast(
                    this@CategoryActivity,
                    "An error occurred ${t.localizedMessage}"
                )
            }

            override fun onResponse(
                call: Call<CategoryResponse>,
                response: Response<CategoryResponse>
            ) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                val responseBody = response.body()
                // A success code with an empty body still counts as an error. A 400 shows the
                // server's error body text as is. Every other code shows a generic message.
                if (response.isSuccessful) {


                    if (responseBody != null) {
                        ToastUtills.showSuccessToast(this@CategoryActivity, "Successful ..")
                        // Clears the form, hides the sheet and then refetches, so the new row
                        // appears and the next open of the sheet starts empty.
                        ClearEditText.clearForm(findViewById<LinearLayout>(R.id.rvNewCategory))
                        sheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
                        fetchAllCategory()
                    } else {
                        ToastUtills.showErrorToast(
                            this@CategoryActivity,
                            "An error occurred, please try again later"
                        )
                    }


                } else if (response.code() == 400) {
                    ToastUtills.showErrorToast(this@CategoryActivity, response.errorBody()!!.charStream().readText())

                } else {
                    ToastUtills.showErrorToast(this@CategoryActivity, "Unable to complete")
                }
            }
        })


    }

    /**
     * Sends the same request shape as addNewCategory, plus the id of the row stored by
     * editCategory in the path.
     */
    fun updateCategory() {

        val categoryName = findViewById<EditText>(R.id.edCategoryName).text.trim().toString()
        val userId = PrefManager.fetchUserDetails().user_id
        val shopId = PrefManager.fetchUserDetails().shop_id
        val usersService = ApiClient.service
        val categoryRequest = CategoryRequest(categoryName, userId, shopId)
        showHideProgressBar.show(true, this, "Updating category ...")
        // Throws if categoryResponse or its id is null, so this must only run after an edit tap
        // has stored a row with an id.
        usersService.updateCategory(categoryResponse!!.id!!, categoryRequest).enqueue(object : Callback<CategoryResponse> {
            override fun onFailure(call: Call<CategoryResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                ToastUtills.showErrorToast(
                    this@CategoryActivity,
                    "An error occurred ${t.localizedMessage}"
                )
            }

            override fun onResponse(call: Call<CategoryResponse>, response: Response<CategoryResponse>) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                val responseBody = response.body()
                if (response.isSuccessful) {

                    if (responseBody != null) {
                        ToastUtills.showSuccessToast(this@CategoryActivity, "Successful ..")
                        ClearEditText.clearForm(findViewById<LinearLayout>(R.id.rvNewCategory))
                        sheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
                        fetchAllCategory()
                    } else {
                        ToastUtills.showErrorToast(
                            this@CategoryActivity,
                            "An error occurred, please try again later"
                        )
                    }


                } else if (response.code() == 400) {
                    // an unsuccessful response carries its message in the error body
                    ToastUtills.showErrorToast(this@CategoryActivity, response.errorBody()!!.charStream().readText())

                } else {
                    ToastUtills.showErrorToast(this@CategoryActivity, "Unable to complete")
                }
            }

        })

    }

    /**
     * Deletes the stored row by id once the confirmation dialog's Yes button calls it; the
     * response body is never read.
     */
    fun deleteCategory() {

        val usersService = ApiClient.service
        showHideProgressBar.show(true, this, "Deleting category ...")
        usersService.deleteCategory(categoryResponse!!.id!!).enqueue(object : Callback<CategoryResponse> {
            override fun onFailure(call: Call<CategoryResponse>, t: Throwable) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                ToastUtills.showErrorToast(
                    this@CategoryActivity,
                    "An error occurred ${t.localizedMessage}"
                )
            }

            override fun onResponse(call: Call<CategoryResponse>, response: Response<CategoryResponse>) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                if (response.isSuccessful) {

                    // Only 200 and 204 are accepted here. Any other success code, such as 201,
                    // falls to the generic error toast.
                    if (response.code() == 204 || response.code() == 200) {
                        ToastUtills.showSuccessToast(this@CategoryActivity, "Successful ..")
                        // Clearing the form here also wipes any name left in the sheet from an
                        // earlier edit.
                        ClearEditText.clearForm(findViewById<LinearLayout>(R.id.rvNewCategory))
                        sheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
                        fetchAllCategory()

                    } else {
                        ToastUtills.showErrorToast(
                            this@CategoryActivity,
                            "An error occurred, please try again later"
                        )
                    }


                } else if (response.code() == 400) {
                    // an unsuccessful response carries its message in the error body
                    ToastUtills.showErrorToast(this@CategoryActivity, response.errorBody()!!.charStream().readText())

                } else {
                    ToastUtills.showErrorToast(this@CategoryActivity, "Unable to complete")
                }
            }

        })

    }


    /**
     * Loads the categories for the stored user and shop ids. It runs at startup and after each
     * successful add, update or delete.
     */
    private fun fetchAllCategory() {
        val usersService = ApiClient.service
        showHideProgressBar.show(true, this, "Fetching categories ...")
        usersService.getCategoryByUser(
            PrefManager.fetchUserDetails().user_id,
            PrefManager.fetchUserDetails().shop_id
        ).enqueue(object : Callback<List<CategoryResponse>> {
            override fun onFailure(call: Call<List<CategoryResponse>>, t: Throwable) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                ToastUtills.showErrorToast(
                    this@CategoryActivity,
                    "Failed to fetch category, Kindly contact admin"
                )
            }

            override fun onResponse(
                call: Call<List<CategoryResponse>>,
                response: Response<List<CategoryResponse>>
            ) {
                showHideProgressBar.show(false, this@CategoryActivity, "")
                val categories = response.body()
                // A null body, which includes any non-success response, is treated like an empty
                // list. The placeholder is shown and the adapter is detached, so stale rows do not
                // stay on screen.
                if (categories.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.categoryPlaceHolder).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = null
                    ToastUtills.showInfoToast(this@CategoryActivity, "No categories found")

                } else {
                    findViewById<TextView>(R.id.categoryPlaceHolder).visibility = View.GONE
                    // A new adapter is built on every non-empty result. The search listener
                    // filters whichever adapter was built last.
                    categoryAdapter = CategoryAdapter(categories, this@CategoryActivity)
                    categoryAdapter!!.setData(categories)

                    findViewById<RecyclerView>(R.id.recyclerView).adapter = categoryAdapter
                }

            }

        })

    }

    /**
     * Returns the tapped row to the launching activity under the "data" extra with RESULT_OK, then
     * closes this screen.
     */
    override fun clickCategory(categoryResponse: CategoryResponse) {

        val intent = Intent()
        intent.putExtra("data", categoryResponse)
        setResult(Activity.RESULT_OK, intent)
        finish()


    }

    /**
     * Fills the form with the row's name and switches the sheet into rename mode.
     */
    override fun editCategory(categoryResponse: CategoryResponse) {

        this.categoryResponse = categoryResponse
        findViewById<EditText>(R.id.edCategoryName).setText(categoryResponse.name)


        updateCategory = true
        // Uses the same toggle as the floating button. If the sheet is already expanded, for
        // example when editing a second row, it collapses while keeping the new name and rename
        // mode.
        if (sheetBehavior!!.state != BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }


    }

    /**
     * This overload comes from the adapter. It only stores the row and asks for confirmation; the
     * network call is the no-argument deleteCategory().
     */
    override fun deleteCategory(categoryResponse: CategoryResponse) {

        this.categoryResponse = categoryResponse
        delete()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home (up) arrow closes the screen. The method still falls through to super and
            // returns super's result.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu, menu)
        val searchItem = menu.findItem(R.id.search_view)
        // Expects the search_view menu item in R.menu.menu to use an appcompat SearchView as its
        // action view; any other view type makes this cast throw.
        val searchView = searchItem.actionView as SearchView

        // Lets the expanded search field take the full toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the user types.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Empty text reaches the adapter filter too, so clearing the query shows every
                // category again.
                if (newText != null) {
                    // Before the first non-empty fetch, categoryAdapter is null and typing does
                    // nothing.
                    categoryAdapter?.filter?.filter(newText)

                }
                return true
            }
        })

        return true
    }


    /**
     * Asks for confirmation before deleting. The dialog is cancelable, so back or an outside tap
     * dismisses it without deleting.
     */
    fun delete() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure ?")
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Yes") { dialog, id -> deleteCategory() }
        builder.setNegativeButton(
            "No") { dialog, id -> dialog.cancel() }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

}
