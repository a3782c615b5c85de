/*
 * Checks the stock, sales and category report screens against data created directly through the
 * API before each screen starts. Helpers create stock and back-dated sales for the user in u. Each
 * test then waits for the rendered rows by one text field and checks totals, which are formatted
 * with grouping and two decimals. The toolbar search and the row popup menus are used to filter,
 * delete and edit. Deletes are confirmed in a dialog and checked both on screen and at the
 * backend.
 */
package net.fendeto.stockmanager

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import net.fendeto.stockmanager.ListUi.api
import net.fendeto.stockmanager.ListUi.categoryNames
import net.fendeto.stockmanager.TestSupport.confirm
import net.fendeto.stockmanager.ListUi.menu
import net.fendeto.stockmanager.ListUi.rows
import net.fendeto.stockmanager.ListUi.search
import net.fendeto.stockmanager.ListUi.waitRows
import net.fendeto.stockmanager.TestSupport.waitForToast
import net.fendeto.stockmanager.data.model.request.SalesRequest
import net.fendeto.stockmanager.data.model.request.StockRequest
import net.fendeto.stockmanager.data.model.request.UpdateStockRequest
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.ui.AddStockActivity
import net.fendeto.stockmanager.ui.CategoryActivity
import net.fendeto.stockmanager.ui.CategoryReportActivity
import net.fendeto.stockmanager.ui.SalesReportActivity
import net.fendeto.stockmanager.ui.StockReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    /**
     * The list id is the same on all three report screens.
     */
    private val rv = R.id.recyclerview
    /**
     * Each test sets this first, before any helper that reads the user and shop ids from it.
     */
    private lateinit var u: LoginResponse

    /**
     * Creates stock with a fixed purchase date, using cat "0" when a test does not care about
     * category. body()!! fails the test if the call returned no body.
     */
    private fun stock(name: String, qty: String, bp: String, cat: String = "0"): StockResponse =
        api().addNewStock(StockRequest("2024-05-10T00:00:00.0000Z", qty, name, "desc", bp, cat, u.user_id, u.shop_id)).execute().body()!!

    /**
     * Gives an ISO local date. For example, day(0) is today and day(7) is a week back.
     */
    private fun day(ago: Long) = LocalDate.now().minusDays(ago).toString()

    /**
     * Records a sale at midnight of the day that is ago days back. The current quantity of p is
     * passed along as a BigDecimal.
     */
    private fun sale(p: StockResponse, ago: Long, sp: String, bp: String, qty: String) =
        api().preformSales(SalesRequest("${day(ago)}T00:00:00.0000Z", sp, bp, qty, BigDecimal(p.quantity), p.id!!, u.user_id, u.shop_id)).execute()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)

    /**
     * Reads the buying price, selling price and profit totals, in that order.
     */
    private fun totals(a: SalesReportActivity) = listOf(R.id.tvBuyingPrice, R.id.tvSellingPrice, R.id.tvTotalProfit).map { text(a, it) }

    @Test
    fun stockReportTotalsNewestFirstSearchAndDelete() {
        u = TestSupport.loggedIn()
        stock("Apples", "1", "1000")
        stock("Beans", "10", "12.5")
        stock("Corn", "1", "9.5")
        val a = Robolectric.buildActivity(StockReportActivity::class.java).setup().get()
        // Rows show newest first, since Corn was added last.
        waitRows(a, rv, R.id.srName, "Corn", "Beans", "Apples")
        // The stock amount is the sum of quantity times buying price: 1 × 1000 + 10 × 12.5 + 1 ×
        // 9.5 = 1134.50, shown with a thousands separator.
        assertEquals("Stock Amount: 1,134.50", text(a, R.id.card_total_Stock))
        // "EAN" matches only Beans, so the name search ignores case.
        search(a, R.id.toolBarStock, "EAN")
        waitRows(a, rv, R.id.srName, "Beans")
        search(a, R.id.toolBarStock, "")
        waitRows(a, rv, R.id.srName, "Corn", "Beans", "Apples")
        // Row 1 is Beans, and its more button opens the menu with delete.
        menu(rows(a, rv)[1], R.id.stockMore, R.id.action_delete)
        confirm()
        waitForToast("Delete Successful ..")
        waitRows(a, rv, R.id.srName, "Corn", "Apples")
        // Removing Beans takes away 10 × 12.5 = 125, so 1134.50 − 125 = 1009.50.
        assertEquals("Stock Amount: 1,009.50", text(a, R.id.card_total_Stock))
        // The backend lists stock in creation order, unlike the screen.
        assertEquals(listOf("Apples", "Corn"), api().getStockByShop(u.user_id, u.shop_id).execute().body()!!.map { it.purchaseName })
    }

    @Test
    fun stockReportEditOpensUpdateOnlyDuringTrialOrPurchase() {
        u = TestSupport.loggedIn()
        val item = stock("Tea", "4", "3")
        val a = Robolectric.buildActivity(StockReportActivity::class.java).setup().get()
        waitRows(a, rv, R.id.srName, "Tea")
        menu(rows(a, rv)[0], R.id.stockMore, R.id.action_edit)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AddStockActivity::class.java.name, next.component!!.className)
        assertEquals("update", next.getStringExtra("data"))
        assertEquals(item, next.getSerializableExtra("stock"))
        // After the trial ends, the edit action only shows a toast and starts nothing.
        StockFixture.trialOver()
        menu(rows(a, rv)[0], R.id.stockMore, R.id.action_edit)
        assertEquals("You have exhausted your trial days, Kindly upgrade premium for unlimited services", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun salesReportLastSevenDaysTotalsAndSearch() {
        u = TestSupport.loggedIn()
        val sugar = stock("Sugar", "9", "400")
        val rice = stock("Rice", "9", "2.5")
        // Sales are made today, exactly 7 days back and 8 days back. The default range is day(7)
        // to today, so the 8-day sale is left out.
        sale(sugar, 0, "500", "400", "3")
        sale(rice, 7, "2", "2.5", "4")
        sale(sugar, 8, "1", "1", "1")
        val a = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        waitRows(a, rv, R.id.sarName, "Sugar", "Rice")
        assertEquals("${day(7)}  - ${day(0)}", text(a, R.id.dateRenge))
        // Per-unit prices are multiplied by quantity over the two sales in range. B.P is 400 × 3 +
        // 2.5 × 4 = 1210, S.P is 500 × 3 + 2 × 4 = 1508, and profit is 1508 − 1210 = 298.
        assertEquals(listOf("Total B.P: 1,210.00", "Total S.P: 1,508.00", "Profit / Loss: 298.00"), totals(a))
        search(a, R.id.toolBarSales, "RI")
        waitRows(a, rv, R.id.sarName, "Rice")
    }

    @Test
    fun salesReportProfitDialogAndDeleteReturnsStock() {
        u = TestSupport.loggedIn()
        val beans = stock("Beans", "5", "10")
        sale(beans, 0, "12", "10", "3")
        // Stock is set to 20 after the sale, so the count after the delete can be checked.
        api().updateStock(beans.id, UpdateStockRequest(BigDecimal(20), "${day(0)}T00:00:00.0000Z")).execute()
        val a = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        waitRows(a, rv, R.id.sarName, "Beans")
        menu(rows(a, rv)[0], R.id.salesMore, R.id.action_profit)
        val d = ShadowDialog.getLatestDialog()
        // The dialog lines show selling price × quantity, buying price × quantity and their
        // difference: 12 × 3 = 36, 10 × 3 = 30 and 36 − 30 = 6.
        assertEquals(
            listOf("Name: Beans , Date ${day(0)} ", "12 * 3 = 36", "10 * 3 = 30", "6"),
            listOf(R.id.tvTitle, R.id.totalSpr, R.id.totalBpr, R.id.totalPlr).map { d.findViewById<TextView>(it).text.toString() })
        d.findViewById<View>(R.id.btnClose).performClick()
        menu(rows(a, rv)[0], R.id.salesMore, R.id.action_delete)
        confirm()
        // With its only sale gone, the screen shows its empty toast.
        waitForToast("No sales found")
        // Deleting the sale returns its 3 pieces to stock: 20 + 3 = 23.
        assertEquals("23", api().getStockByShop(u.user_id, u.shop_id).execute().body()!![0].quantity)
        // The backend also has no sales over the last 30 days.
        assertEquals(0, api().getAllStockByDate(u.user_id, "${day(30)}T00:00:00.0000Z", "${day(0)}T00:00:00.0000Z", u.shop_id).execute().body()!!.size)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.salesReportPlaceHolder).visibility)
        // Empty totals show a bare "0.00" without their labels.
        assertEquals(listOf("0.00", "0.00", "0.00"), totals(a))
    }

    /**
     * Opens the date picker from the given field, sets the day ago days back and accepts it. The
     * picker's month is zero-based, hence the − 1.
     */
    private fun pick(view: View, ago: Long) {
        view.performClick()
        val d = LocalDate.now().minusDays(ago)
        val p = ShadowDialog.getLatestDialog() as DatePickerDialog
        p.updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleFor(100)
    }

    @Test
    fun salesReportDateRangeDialogFiltersAndNeedsBothDays() {
        u = TestSupport.loggedIn()
        val p = stock("Salt", "9", "1")
        sale(p, 15, "3", "1", "2")
        sale(p, 0, "5", "1", "1")
        val a = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        // Only today's sale, with quantity 1, is in the default seven-day range.
        waitRows(a, rv, R.id.sarQuantity, "1")
        a.findViewById<View>(R.id.menuDateFilter).performClick()
        TestSupport.idleFor(100)
        // The range dialog is a DialogFragment tagged "dateQuery", and its view holds both date
        // fields and the filter button.
        val f = (a.supportFragmentManager.findFragmentByTag("dateQuery") as DialogFragment).requireView()
        pick(f.findViewById(R.id.tvStartDate), 20)
        f.findViewById<View>(R.id.btnFilter).performClick()
        // With only a start date set, filtering is refused with a toast.
        assertEquals("Select start and end date", ShadowToast.getTextOfLatestToast())
        pick(f.findViewById(R.id.tvEndDate), 10)
        f.findViewById<View>(R.id.btnFilter).performClick()
        // The range day(20) to day(10) holds only the 15-day sale of 2 pieces.
        waitRows(a, rv, R.id.sarQuantity, "2")
        assertEquals("${day(20)}  - ${day(10)}", text(a, R.id.dateRenge))
        // B.P is 1 × 2 = 2, S.P is 3 × 2 = 6, and profit is 4.
        assertEquals(listOf("Total B.P: 2.00", "Total S.P: 6.00", "Profit / Loss: 4.00"), totals(a))
    }

    @Test
    fun categoryReportShowsStockTotalsAndSearches() {
        u = TestSupport.loggedIn()
        val c = Robolectric.buildActivity(CategoryReportActivity::class.java).setup()
        val a = c.get()
        waitForToast("No category found")
        // The search runs on an empty list. The rows shown after the restart include names without
        // "v", so the refetch does not keep this query.
        search(a, R.id.toolBarReport, "V")
        val fruit = TestSupport.category(u, "Fruit").id!!
        val veg = TestSupport.category(u, "Veg").id!!
        TestSupport.category(u, "Empty")
        stock("Mango", "1", "1", fruit); stock("Kiwi", "1", "1", fruit); stock("Leek", "1", "1", veg)
        // The categories and stock were created after the first fetch. This stop and restart cycle
        // is what shows them.
        c.pause().stop().restart().start().resume()
        waitRows(a, rv, R.id.crName, "Fruit", "Veg", "Empty")
        // crTotal counts the stock items in each category: Fruit has 2 (Mango, Kiwi), Veg has 1
        // and Empty has 0.
        assertEquals(listOf("2", "1", "0"), rows(a, rv).map { text(it, R.id.crTotal) })
        search(a, R.id.toolBarReport, "VE")
        waitRows(a, rv, R.id.crName, "Veg")
        search(a, R.id.toolBarReport, "")
        waitRows(a, rv, R.id.crName, "Fruit", "Veg", "Empty")
        // Row 1 is Veg.
        menu(rows(a, rv)[1], R.id.categoryMore, R.id.action_delete)
        confirm()
        waitRows(a, rv, R.id.crName, "Fruit", "Empty")
        assertEquals(listOf("Fruit", "Empty"), categoryNames(u))
        menu(rows(a, rv)[0], R.id.categoryMore, R.id.action_edit)
        // The edit screen is built from the started intent, because Robolectric does not launch
        // started activities itself.
        val edit = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The report is stopped while the edit screen is in front, so its restart below must
        // refetch to show the new name.
        c.pause().stop()
        val field = edit.findViewById<EditText>(R.id.edCategoryName)
        assertEquals("Fruit", field.text.toString())
        field.setText("Fruits")
        edit.findViewById<View>(R.id.btn_save_category).performClick()
        // The rename is awaited at the backend before the report comes back.
        TestSupport.waitUntil("renamed") { categoryNames(u) == listOf("Fruits", "Empty") }
        c.restart().start().resume()
        waitRows(a, rv, R.id.crName, "Fruits", "Empty")
    }
}
