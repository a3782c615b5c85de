/*
 * Drives the sell screen, with a stock item passed in as the "data" extra and price and pieces
 * typed in. A sale within stock is saved to the backend, lowers the quantity and opens the
 * dashboard. A sale of more pieces than are in stock is refused with a toast and changes nothing.
 * The date field starts at today and takes the date picked in its dialog.
 */
package net.fendeto.stockmanager

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import net.fendeto.stockmanager.TestSupport.waitForToast
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.ui.DashboardActivity
import net.fendeto.stockmanager.ui.SellActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SellTest {
    /**
     * Starts the screen with the StockResponse serialized into "data", as the stock list does,
     * then fills in price and pieces. Nothing is saved until btn_save is clicked.
     */
    private fun sell(s: StockResponse, price: String, pieces: String) = Robolectric.buildActivity(SellActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SellActivity::class.java).putExtra("data", s)).setup().get().apply {
        findViewById<EditText>(R.id.etPrice).setText(price)
        findViewById<EditText>(R.id.etPieces).setText(pieces)
    }
    private fun sales(u: LoginResponse) = ApiClient.getService().getAllStockByDate(u.user_id, null, null, u.shop_id).execute().body()!!

    @Test
    fun saleOnTodayIsRecordedStockReducedAndDashboardOpened() {
        val u = TestSupport.loggedIn()
        val s = StockFixture.stock(u, "Soap", "10")
        val a = sell(s, "75", "3")
        // Before saving, the remaining count is the full stock of 10.
        assertEquals("Remaining pieces: 10", a.findViewById<TextView>(R.id.tvRemainingStock).text.toString())
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // The date field defaults to today's local date in yyyy-MM-dd form.
        assertEquals(today, a.findViewById<EditText>(R.id.et_date).text.toString())
        a.findViewById<TextView>(R.id.btn_save).performClick()
        waitForToast("Sale successful ..")
        TestSupport.idleFor()
        StockFixture.next(a, DashboardActivity::class.java)
        assertTrue(a.isFinishing)
        // 10 − 3 leaves 7.
        assertEquals("7", StockFixture.stockOf(u).single().quantity)
        val sale = sales(u).single()
        // Price and quantity are stored as typed, and the day is stored as midnight of the chosen
        // date with a Z suffix.
        assertEquals(listOf(s.id, "75", "3", today + "T00:00:00Z"), listOf(sale.p_id, sale.sellingPrice, sale.sold_quantity, sale.dateSold))
    }

    @Test
    fun moreThanStockIsRefusedAndPickedDateFillsTheField() {
        val u = TestSupport.loggedIn()
        // 11 pieces are asked for against 10 in stock.
        val a = sell(StockFixture.stock(u, "Soap", "10"), "75", "11")
        a.findViewById<TextView>(R.id.btn_save).performClick()
        // The refusal toast shows how many pieces remain.
        waitForToast("Remaining stock is low .. 10")
        assertTrue(sales(u).isEmpty())
        assertEquals("10", StockFixture.stockOf(u).single().quantity)
        a.findViewById<EditText>(R.id.et_date).performClick()
        // Idling lets the picker dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so 0 is January and the field reads 2024-01-15.
        picker.updateDate(2024, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2024-01-15", a.findViewById<EditText>(R.id.et_date).text.toString())
    }
}
