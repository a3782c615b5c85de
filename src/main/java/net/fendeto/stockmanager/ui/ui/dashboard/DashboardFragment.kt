/*
 * Reports tab built from three tappable rows, each starting its own report activity from the
 * hosting activity; the fragment keeps no state of its own.
 */
package net.fendeto.stockmanager.ui.ui.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.ui.CategoryReportActivity
import net.fendeto.stockmanager.ui.SalesReportActivity
import net.fendeto.stockmanager.ui.StockReportActivity

/**
 * The reports tab: each entry opens one report screen.
 */
class DashboardFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root: View = inflater.inflate(R.layout.fragment_dashboard, container, false)

        root.findViewById<RelativeLayout>(R.id.rvStockReport).setOnClickListener {
            // activity is the host, so each report screen opens on top of it.
            startActivity(Intent(activity, StockReportActivity::class.java))
        }
        root.findViewById<RelativeLayout>(R.id.rvSalesReport).setOnClickListener {
            startActivity(Intent(activity, SalesReportActivity::class.java))
        }
        root.findViewById<RelativeLayout>(R.id.rvCategoryReport).setOnClickListener {
            startActivity(Intent(activity, CategoryReportActivity::class.java))
        }
        return root
    }
}
