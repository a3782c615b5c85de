/*
 * Robolectric tests of the category list screen: listing, searching, and picking a category to
 * return to the caller. They also add, edit and delete through its bottom sheet and row menus.
 * ListUi holds the list steps shared with the reports tests. Each test seeds data through
 * TestSupport, drives the views, waits for toasts or rows, then checks the server's list directly.
 */
package net.fendeto.stockmanager

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import net.fendeto.stockmanager.TestSupport.waitForToast
import net.fendeto.stockmanager.TestSupport.waitUntil
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.CategoryRequest
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.ui.CategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** List screens' shared steps for CategoryTest and ReportsTest. */
internal object ListUi {
    fun api() = ApiClient.getService()
    /**
     * A forced measure and layout at 1000 by 4000 pixels makes the RecyclerView create its row
     * views; only rows that fit are returned.
     */
    fun rows(a: Activity, rv: Int): List<View> {
        val v = a.findViewById<RecyclerView>(rv)
        v.measure(0, 0); v.layout(0, 0, 1000, 4000)
        return (0 until v.childCount).map { v.getChildAt(it) }
    }

    /**
     * Reads names from the API, not the screen, so the server's state is checked on its own.
     */
    fun categoryNames(u: LoginResponse) = api().getCategoryByUser(u.user_id, u.shop_id).execute().body()!!.map { it.name }

    fun texts(a: Activity, rv: Int, id: Int) = rows(a, rv).map { it.findViewById<TextView>(id).text.toString() }

    /**
     * Compares the exact list in order and polls until it matches.
     */
    fun waitRows(a: Activity, rv: Int, id: Int, vararg want: String) =
        waitUntil("rows ${want.toList()}") { texts(a, rv, id) == want.toList() }

    /**
     * Sets the toolbar search text without submitting it, so only the text-change filtering runs.
     */
    fun search(a: Activity, toolbar: Int, q: String) =
        (a.findViewById<Toolbar>(toolbar).menu.findItem(R.id.search_view).actionView as SearchView).setQuery(q, false)

    /** Opens the row's popup menu through its more button and picks an item. */
    fun menu(row: View, more: Int, item: Int) {
        row.findViewById<View>(more).performClick()
        val p = ShadowPopupMenu.getLatestPopupMenu()
        // The listener is called directly through the shadow instead of by tapping a shown menu
        // item.
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(p.menu.findItem(item))
    }
}

@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    private val rv = R.id.recyclerView

    private fun open(): CategoryActivity = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()

    private fun save(a: CategoryActivity, name: String) {
        // Reset so that the next toast read comes from this save only.
        ShadowToast.reset()
        a.findViewById<EditText>(R.id.edCategoryName).setText(name)
        a.findViewById<Button>(R.id.btn_save_category).performClick()
    }

    @Test
    fun listSearchAndPickReturnsCategory() {
        val u = TestSupport.loggedIn()
        TestSupport.category(u, "Drinks")
        val food = TestSupport.category(u, "Food")
        val a = open()
        ListUi.waitRows(a, rv, R.id.cat_name, "Drinks", "Food")
        // Upper-case "FO" still selects "Food", so the test expects matching that ignores case.
        ListUi.search(a, R.id.toolbar, "FO")
        ListUi.waitRows(a, rv, R.id.cat_name, "Food")
        ListUi.rows(a, rv)[0].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Data-class equality compares the returned category field by field with the one created.
        assertEquals(food, shadowOf(a).resultIntent.getSerializableExtra("data"))
        assertTrue(a.isFinishing)
        // Clearing the query must bring back the full list.
        ListUi.search(a, R.id.toolbar, "")
        ListUi.waitRows(a, rv, R.id.cat_name, "Drinks", "Food")
    }

    @Test
    fun addThroughSheetRefusesEmptyAndDuplicateName() {
        val u = TestSupport.loggedIn()
        val a = open()
        // An account with no categories shows this toast before anything is added.
        waitForToast("No categories found")
        // A query is active before adding, and the new "Tools" row must still pass it.
        ListUi.search(a, R.id.toolbar, "T")
        val sheet = BottomSheetBehavior.from(a.findViewById<View>(R.id.new_category))
        a.findViewById<View>(R.id.material_design_android_floating_action_menu).performClick()
        TestSupport.idleFor()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        // A blank name is refused at once, before any request is made.
        save(a, "  ")
        assertEquals("All Inputs required ...", ShadowToast.getTextOfLatestToast())
        // Surrounding spaces are trimmed, so the server then holds exactly "Tools".
        save(a, "  Tools ")
        waitForToast("Successful ..")
        assertEquals(listOf("Tools"), ListUi.categoryNames(u))
        ListUi.waitRows(a, rv, R.id.cat_name, "Tools")
        TestSupport.idleFor()
        // After a successful save the placeholder hides, the sheet closes and the name field is
        // emptied.
        assertEquals(View.GONE, a.findViewById<View>(R.id.categoryPlaceHolder).visibility)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        assertEquals("", a.findViewById<EditText>(R.id.edCategoryName).text.toString())
        a.findViewById<View>(R.id.material_design_android_floating_action_menu).performClick()
        save(a, "Tools")
        // The duplicate comes back as a 400 whose text carries the reason, and the server's list
        // is unchanged.
        waitUntil("400 reason") { ShadowToast.getTextOfLatestToast()?.contains("A category with this name already exists") == true }
        assertEquals(listOf("Tools"), ListUi.categoryNames(u))
    }

    @Test
    fun editPatchesAndDeleteRemovesAfterConfirm() {
        val u = TestSupport.loggedIn()
        val id = TestSupport.category(u, "Snaks").id
        val a = open()
        ListUi.waitRows(a, rv, R.id.cat_name, "Snaks")
        // Edit from the row menu fills the sheet with the current name.
        ListUi.menu(ListUi.rows(a, rv)[0], R.id.more_options, R.id.action_edit)
        assertEquals("Snaks", a.findViewById<EditText>(R.id.edCategoryName).text.toString())
        TestSupport.idleFor()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(a.findViewById<View>(R.id.new_category)).state)
        save(a, "Snacks")
        waitForToast("Successful ..")
        val now = ListUi.api().getCategoryByUser(u.user_id, u.shop_id).execute().body()!!
        // The id is unchanged, so the edit updated the category instead of creating another.
        assertEquals(listOf(id to "Snacks"), now.map { it.id to it.name })
        ListUi.waitRows(a, rv, R.id.cat_name, "Snacks")
        ListUi.menu(ListUi.rows(a, rv)[0], R.id.more_options, R.id.action_delete)
        // Deletion waits for the confirmation dialog.
        TestSupport.confirm()
        waitForToast("No categories found")
        assertEquals(emptyList<String>(), ListUi.texts(a, rv, R.id.cat_name))
        assertEquals(emptyList<String>(), ListUi.categoryNames(u))
        // An emptied list shows the placeholder again.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.categoryPlaceHolder).visibility)
    }
}
