/*
 * Shows sales records in a RecyclerView. Each row has a name, selling and buying price, sold
 * quantity and a more-options icon. Two lists are kept: item is what is displayed and fullList is
 * the complete set. setData replaces both, while the filter replaces only item. Tapping the icon
 * opens a popup menu whose choices go to the ClickListener with that row's SalesResponse, and
 * filtering matches purchase_name against fullList regardless of case.
 */
package net.fendeto.stockmanager.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.util.Locale
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.model.responses.SalesResponse
import net.fendeto.stockmanager.utils.FormattedAmount

/**
 * The context passed in is used to build popups; onCreateViewHolder overwrites it with the
 * parent's context once rows are created.
 */
class SellsReportAdapter(
    private var item: List<SalesResponse>,
    private var context: Context,
    private var clickListener: ClickListener
) : RecyclerView.Adapter<SellsReportAdapter.MyViewHolder>(), Filterable {
    /**
     * Resets fullList too, so a filter applied after this call searches the new data; a full
     * refresh is sent because any row may have changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(item: List<SalesResponse>) {
        this.item = item
        this.fullList = item
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return item.size
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        //Get the context
        context = parent.context
        //Inflate our view
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.row_sales_report, parent, false)

        //returns the view
        return MyViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        //Get our model
        val salesResponse = item[position]
        val itemName = salesResponse.purchase_name
        // Both prices are wrapped in BigDecimal before FormattedAmount.getFormatedAmount turns
        // them into display text.
        val bp = FormattedAmount.getFormatedAmount(BigDecimal(salesResponse.buyingPrice))
        val sp = FormattedAmount.getFormatedAmount(BigDecimal(salesResponse.sellingPrice))
        val soldQuantity = salesResponse.sold_quantity

        //Bind the views
        holder.tvName.text = itemName
        holder.tvSp.text = sp
        holder.tvBp.text = bp
        holder.tvSoldQuantity.text = soldQuantity

        // The listener is set again on every bind, so a recycled row view always acts on the
        // SalesResponse now bound to it rather than the one at its previous position.
        holder.more_options.setOnClickListener {
            showPopUps(holder.more_options, salesResponse)
        }

    }

    /**
     * The popup is anchored to the tapped view and built with the context last stored, either from
     * the constructor or from onCreateViewHolder.
     */
    fun showPopUps(where: View?, product: SalesResponse) {
        //Pop up Cause delete and Update
        val popup = PopupMenu(context, where)

        //force the popup helper in the first declared field to show icons
        try {
            val fields = popup.javaClass.declaredFields
            // Only the first declared field is tried, because break ends the loop after one pass;
            // if any step throws, for example when that field's class has no setForceShowIcon, the
            // catch below lets the popup show without forced icons.
            for (field in fields) {
                field.isAccessible = true
                val menuPopupHelper = field.get(popup)
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", Boolean::class.javaPrimitiveType
                )
                setForceIcons.invoke(menuPopupHelper, true)
                break
            }
        } catch (e: Exception) {
            // A failure here is only logged; the menu is still inflated and shown.
            e.printStackTrace()
        }
        popup.inflate(R.menu.menu_more)

        // Edit is hidden and profit made visible, so edit cannot be picked from this menu while
        // profit can.
        popup.menu.findItem(R.id.action_edit).isVisible = false
        popup.menu.findItem(R.id.action_profit).isVisible = true
        //adding click listener
        popup.setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                // Returning true marks the click as handled; any id not matched falls to else and
                // returns false.
                R.id.action_delete -> {
                    //delete Here
                    clickListener.deleteCategory(product)
                    return@setOnMenuItemClickListener true
                }
                R.id.action_edit -> {
                    //Update From here
                    clickListener.editCategory(product)
                    return@setOnMenuItemClickListener true
                }
                R.id.action_profit -> {
                    //Show profit or loss
                    clickListener.showProfitLoss(product)
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }
        //displaying the popup
        popup.show()
    }

    //override filter
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Reads fullList but never changes it, so repeated searches always start from the
             * complete set rather than from the previous result.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filterResults = FilterResults()
                if (charSequence.isEmpty()) {
                    // An empty query returns the full list.
                    filterResults.count = fullList!!.size
                    filterResults.values = fullList
                } else {
                    // Query and names are both lowercased with the default locale, so matching
                    // ignores case: query "SUG" becomes "sug" and keeps "Sugar" and "Brown sugar"
                    // but not "Rice".
                    val query = charSequence.toString().lowercase(Locale.getDefault())
                    val matches: MutableList<SalesResponse> =
                        ArrayList()
                    for (sale in fullList!!) {
                        if (sale.purchase_name
                                .lowercase(Locale.getDefault())
                                .contains(query)
                        ) {
                            matches.add(sale)
                        }
                    }
                    filterResults.count = matches.size
                    filterResults.values = matches
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Replaces only the displayed list; fullList keeps the full set,
                // so a later empty query restores every row. The cast assumes values is always a
                // List, which performFiltering guarantees.
                item = filterResults.values as List<SalesResponse>
                // Every row may have changed, so a full refresh is sent rather than per-item
                // notices.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Declared below the methods but initialised at construction from the constructor's item list,
     * so before setData or any filtering it holds the initial rows.
     */
    private var fullList: List<SalesResponse>? = item

    /**
     * Looks up the row's views once when the holder is made, so onBindViewHolder only sets text
     * and listeners.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.sarName)
        var tvSp: TextView = itemView.findViewById(R.id.sarSp)
        var tvSoldQuantity: TextView = itemView.findViewById(R.id.sarQuantity)
        var tvBp: TextView = itemView.findViewById(R.id.sarBp)
        var more_options: ImageView = itemView.findViewById(R.id.salesMore)

    }

    /**
     * Of these, this adapter calls deleteCategory, editCategory and showProfitLoss, each from the
     * popup with the tapped row's record.
     */
    interface ClickListener {
        fun clickedItem(myModel: SalesResponse)
        fun clickedUpdate(myModel: SalesResponse)
        fun clickedDelete(myModel: SalesResponse)
        fun editCategory(sale: SalesResponse)
        fun deleteCategory(sale: SalesResponse)
        fun showProfitLoss(sale: SalesResponse)
    }
}
