package net.fendeto.stockmanager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.fendeto.stockmanager.TestSupport.waitForToast
import net.fendeto.stockmanager.TestSupport.waitUntil
import net.fendeto.stockmanager.data.api.ApiClient
import net.fendeto.stockmanager.data.model.request.CategoryRequest
import net.fendeto.stockmanager.data.model.request.StockRequest
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.ui.*
import net.fendeto.stockmanager.ui.ui.home.HomeFragment
import net.fendeto.stockmanager.ui.ui.settings.SettingsFragment
import net.fendeto.stockmanager.utils.PrefManager
import net.fendeto.stockmanager.utils.showHideProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Stock set up and read back through the app's own service (the stored login's token). */
internal object StockFixture {
    fun stock(u: LoginResponse, name: String, qty: String = "10", cat: CategoryResponse? = null) = ApiClient.getService()
        .addNewStock(StockRequest("2024-01-01T00:00:00.0000Z", qty, name, "$name desc", "50", cat?.id ?: "0", u.user_id, u.shop_id))
        .execute().body()!!
    fun stockOf(u: LoginResponse) = ApiClient.getService().getStockByShop(u.user_id, u.shop_id).execute().body()!!
    fun row(rv: RecyclerView, i: Int): View {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }
    fun name(row: View) = row.findViewById<TextView>(R.id.tvName).text.toString()
    fun trialOver() = RuntimeEnvironment.getApplication().getSharedPreferences("stock_manager_trial", 0)
        .edit().putLong("trial_end", System.currentTimeMillis() - 1000).commit()
    fun next(a: Activity, c: Class<*>): Intent = shadowOf(a).nextStartedActivity!!.also { assertEquals(c.name, it.component!!.className) }
}

@RunWith(RobolectricTestRunner::class)
class StockTest {
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    private fun DashboardActivity.shown(): Fragment {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()
    }
    private fun home(items: Int): Pair<DashboardActivity, HomeFragment> {
        val a = dashboard()
        val h = a.shown() as HomeFragment
        waitUntil("$items rows") { h.recyclerView!!.adapter?.itemCount == items }
        return a to h
    }
    private fun addStock(vararg extras: Pair<String, java.io.Serializable>) = Robolectric.buildActivity(AddStockActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AddStockActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
    ).setup().get()
    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun dashboardTabsShowHomeReportsAndSettings() {
        TestSupport.loggedIn()
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val a = controller.get()
        val home = a.shown()
        assertTrue(home is HomeFragment)
        waitForToast("No stock found")
        val nav = a.findViewById<BottomNavigationView>(R.id.nav_view)
        synchronized(TestSupport.backend) { // the stand-in answers only after Home is gone
            controller.pause().resume()
            nav.selectedItemId = R.id.navigation_dashboard
            waitUntil("Home left") { home.view == null }
        }
        waitUntil("Home's late reply handled") { !showHideProgressBar.progressBar!!.isShowing }
        val reports = a.shown().requireView()
        for ((id, c) in listOf(R.id.rvStockReport to StockReportActivity::class.java,
                R.id.rvSalesReport to SalesReportActivity::class.java, R.id.rvCategoryReport to CategoryReportActivity::class.java)) {
            reports.findViewById<View>(id).performClick()
            StockFixture.next(a, c)
        }
        nav.selectedItemId = R.id.navigation_notifications
        assertTrue(a.shown() is SettingsFragment)
    }

    @Test
    fun homeListsStockNewestFirstAndOpensSellUpdateAdd() {
        val u = TestSupport.loggedIn()
        StockFixture.stock(u, "Older")
        val newer = StockFixture.stock(u, "Newer")
        val (a, h) = home(2)
        assertEquals(View.GONE, h.rvPremium!!.visibility)
        val rv = h.recyclerView!!
        assertEquals(listOf("Newer", "Older"), (0..1).map { StockFixture.name(StockFixture.row(rv, it)) })
        StockFixture.row(rv, 0).findViewById<View>(R.id.sellProduct).performClick()
        assertEquals(newer, StockFixture.next(a, SellActivity::class.java).getSerializableExtra("data"))
        StockFixture.row(rv, 0).findViewById<View>(R.id.updateProduct).performClick()
        val update = StockFixture.next(a, AddStockActivity::class.java)
        assertEquals("update", update.getStringExtra("data"))
        assertEquals(newer, update.getSerializableExtra("stock"))
        h.btnAddStock!!.performClick()
        assertEquals("new", StockFixture.next(a, AddStockActivity::class.java).getStringExtra("data"))
    }

    @Test
    fun deleteConfirmedRemovesItemAndRefetches() {
        val u = TestSupport.loggedIn()
        StockFixture.stock(u, "Keep")
        StockFixture.stock(u, "Drop")
        val (_, h) = home(2)
        StockFixture.row(h.recyclerView!!, 0).findViewById<View>(R.id.typeBg).performClick()
        TestSupport.confirm()
        waitForToast("Delete Successful ..")
        waitUntil("refetch") { h.recyclerView!!.adapter!!.itemCount == 1 }
        assertEquals("Keep", StockFixture.name(StockFixture.row(h.recyclerView!!, 0)))
        assertEquals(listOf("Keep"), StockFixture.stockOf(u).map { it.purchaseName })
    }

    @Test
    fun trialEndIsSetOnceAndKeptAcrossLogoutAndRestart() {
        TestSupport.loggedIn()
        val end = PrefManager.getTrialDays()
        assertTrue(PrefManager.isTrial() && end > System.currentTimeMillis() + 29L * 24 * 3600 * 1000)
        Robolectric.buildActivity(PasswordActivity::class.java).setup().get().findViewById<View>(R.id.tvSwitchAccount).performClick()
        assertNull(PrefManager.fetchUserDetails())
        Thread.sleep(5)
        PrefManager.init(RuntimeEnvironment.getApplication())
        assertEquals(end, PrefManager.getTrialDays())
    }

    @Test
    fun trialOverShowsPremiumAndRefusesUpdateUnlessPurchased() {
        val u = TestSupport.loggedIn()
        StockFixture.stock(u, "Item")
        StockFixture.trialOver()
        val (a, h) = home(1)
        assertEquals(View.VISIBLE, h.rvPremium!!.visibility)
        val update = StockFixture.row(h.recyclerView!!, 0).findViewById<View>(R.id.updateProduct)
        update.performClick()
        waitForToast("You have exhausted your trial days, Kindly upgrade premium for unlimited services")
        assertNull(shadowOf(a).nextStartedActivity)
        PrefManager.setPurchased(true)
        update.performClick()
        StockFixture.next(a, AddStockActivity::class.java)
    }

    @Test
    fun trialAddIsLimitedToTenItemsUnlessPurchased() {
        val u = TestSupport.loggedIn()
        repeat(11) { StockFixture.stock(u, "Item$it") }
        val (a, h) = home(11)
        h.btnAddStock!!.performClick()
        waitForToast("Free trial is limited to 10 products, Kindly updated premium to enjoy unlimited services")
        assertNull(shadowOf(a).nextStartedActivity)
        TestSupport.idleFor()
        assertEquals(View.VISIBLE, h.rvPremium!!.visibility)
        PrefManager.setPurchased(true)
        h.btnAddStock!!.performClick()
        StockFixture.next(a, AddStockActivity::class.java)
    }

    @Test
    fun addStockRefusesMissingCategoryThenSavesWithPickedOne() {
        val u = TestSupport.loggedIn()
        val cat = TestSupport.category(u, "Drinks")
        val a = addStock("data" to "new")
        a.field(R.id.edProductName).setText("Soda")
        a.field(R.id.edProductDesc).setText("Cold")
        a.field(R.id.edQuantity).setText("12")
        a.field(R.id.edBuyingPrice).setText("30")
        a.findViewById<View>(R.id.btnSaveStock).performClick()
        waitForToast("All Inputs required ...")
        a.field(R.id.edCategory).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(CategoryActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("data", cat))
        assertEquals("Drinks", a.field(R.id.edCategory).text.toString())
        a.findViewById<View>(R.id.btnSaveStock).performClick()
        waitForToast("Successful ..")
        assertTrue(a.isFinishing)
        val s = StockFixture.stockOf(u).single()
        assertEquals(listOf("Soda", "Cold", "12", "30", cat.id, "Drinks"),
            listOf(s.purchaseName, s.purchaseDesc, s.quantity, s.buyingPrice, s.category, s.category_name))
    }

    @Test
    fun updateStockIsPrefilledAndPatched() {
        val u = TestSupport.loggedIn()
        val cat = TestSupport.category(u, "Food")
        val old = StockFixture.stock(u, "Rice", "5", cat)
        val a = addStock("data" to "update", "stock" to old)
        assertEquals(listOf("Rice", "Rice desc", "5", "50", "Food"), listOf(R.id.edProductName, R.id.edProductDesc,
            R.id.edQuantity, R.id.edBuyingPrice, R.id.edCategory).map { a.field(it).text.toString() })
        a.field(R.id.edQuantity).setText("8")
        a.findViewById<View>(R.id.btnSaveStock).performClick()
        waitForToast("Successful ..")
        assertEquals(old.copy(quantity = "8"), StockFixture.stockOf(u).single())
    }
}
