/*
 * Exercises the stock list screen, using stock created through fixtures before the activity starts
 * so that the first fetch finds it. Rows arrive after setup returns, so each test waits on the
 * RecyclerView adapter's count. Clicks on row buttons are then checked through the next started
 * intent, the latest toast or the stock held at the backend. A trial running out, a confirmed
 * delete, a fetch repeated on resume and logout are each covered.
 */
package net.fendeto.stockmanager

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import net.fendeto.stockmanager.TestSupport.waitUntil
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.ui.AddStockActivity
import net.fendeto.stockmanager.ui.LoginActivity
import net.fendeto.stockmanager.ui.MainActivity
import net.fendeto.stockmanager.ui.SellActivity
import net.fendeto.stockmanager.utils.PrefManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the screen is resumed and visible when the helper
     * returns.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun listsStockSearchesByCategorySellsAndAdds() {
        val u = TestSupport.loggedIn()
        StockFixture.stock(u, "Soda", "5", TestSupport.category(u, "Drinks"))
        StockFixture.stock(u, "Rice", "5", TestSupport.category(u, "Food"))
        val a = main()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        // The safe call on adapter allows for the adapter not being attached yet while the rows
        // load.
        waitUntil("2 rows") { rv.adapter?.itemCount == 2 }
        // The search view is the action view of the toolbar's search item, and setting a query
        // without submitting it is enough to filter.
        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search_view).actionView as SearchView
        // The upper-case "DRI" matches the category "Drinks" but not the name "Soda", so the
        // filter ignores case and looks at category. Two rows become one.
        search.setQuery("DRI", false)
        waitUntil("filtered") { rv.adapter!!.itemCount == 1 }
        val row = StockFixture.row(rv, 0)
        assertEquals("Soda", StockFixture.name(row))
        row.findViewById<View>(R.id.sellProduct).performClick()
        // The sell button passes the whole StockResponse to the sell screen as a serializable
        // "data" extra.
        val sold = StockFixture.next(a, SellActivity::class.java).getSerializableExtra("data") as StockResponse
        assertEquals("Soda", sold.purchaseName)
        a.findViewById<View>(R.id.btnAddStock).performClick()
        StockFixture.next(a, AddStockActivity::class.java)
        // Clearing the query brings back both rows.
        search.setQuery("", false)
        waitUntil("all rows") { rv.adapter!!.itemCount == 2 }
    }

    @Test
    fun updateOnlyDuringTrialOrPurchaseAndDeleteAfterConfirm() {
        val u = TestSupport.loggedIn()
        val soda = StockFixture.stock(u, "Soda")
        StockFixture.stock(u, "Rice")
        val a = main()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("2 rows") { rv.adapter?.itemCount == 2 }
        val row = StockFixture.row(rv, 0)
        assertEquals("Soda", StockFixture.name(row))
        row.findViewById<View>(R.id.updateProduct).performClick()
        val update = StockFixture.next(a, AddStockActivity::class.java)
        assertEquals("update", update.getStringExtra("data"))
        assertEquals(soda, update.getSerializableExtra("stock"))
        // Once the trial is over, the same update click only shows the toast and starts nothing.
        StockFixture.trialOver()
        row.findViewById<View>(R.id.updateProduct).performClick()
        assertEquals("You have exhausted your trial days, Kindly upgrade premium for unlimited services", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        // The delete runs only after the confirmation dialog is accepted.
        row.findViewById<View>(R.id.typeBg).performClick()
        TestSupport.confirm()
        TestSupport.waitForToast("Delete Successful ..")
        waitUntil("1 row") { rv.adapter!!.itemCount == 1 }
        // The backend is checked as well as the list, so the delete must have reached the server.
        assertEquals(listOf("Rice"), StockFixture.stockOf(u).map { it.purchaseName })
    }

    @Test
    fun stockAddedAfterAnEmptyFetchShowsOnResumeAndLogoutClosesForLogin() {
        val u = TestSupport.loggedIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // No stock exists yet, so the first fetch ends with this toast.
        TestSupport.waitForToast("No stock found")
        StockFixture.stock(u, "Soda")
        // The stock added after the empty fetch appears only after this pause and resume.
        c.pause().resume()
        waitUntil("1 row") { a.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount == 1 }
        // rvStock becomes visible once rows exist.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rvStock).visibility)
        a.findViewById<View>(R.id.logOut).performClick()
        TestSupport.confirm()
        assertNull(PrefManager.fetchUserDetails())
        StockFixture.next(a, LoginActivity::class.java)
        // Logout finishes this screen as well as starting login.
        assertTrue(a.isFinishing)
    }
}
