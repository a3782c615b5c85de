/*
 * Shows stock report rows in a RecyclerView and lets the user narrow them by product name. The
 * adapter keeps two lists: fullList is the unfiltered source and item is what the rows show.
 * setData resets both lists, while filtering replaces only item. Each row's overflow icon opens a
 * popup menu that hands the row's StockResponse to the caller's ClickListener.
 */
package net.fendeto.stockmanager.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.FormattedAmount

class StockReportAdapter(
    private var item: List<StockResponse>,
    private var context: Context, private var clickListener: ClickListener
): RecyclerView.Adapter<StockReportAdapter.MyViewHolder>(), Filterable {

    /**
     * Each filter pass searches this unfiltered list, so deleting characters from a query brings
     * back rows that an earlier query hid.
     */
    private var fullList: List<StockResponse>? = item

    @SuppressLint("NotifyDataSetChanged")
    fun setData(item: List<StockResponse>) {
        this.item = item
        fullList = item
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.srName)
        var tvDesc: TextView = itemView.findViewById(R.id.srDesc)
        var tvRemain: TextView = itemView.findViewById(R.id.srQuantity)
        var tvBp: TextView = itemView.findViewById(R.id.srBp)
        var more_options: ImageView = itemView.findViewById(R.id.stockMore)

    }

    fun showPopUps(where: View?, product: StockResponse) {
        val popupMenu = PopupMenu(context, where)
        // Force the popup menu to show item icons through its internal helper
        try {
            // If the first declared field is not a helper with setForceShowIcon, the lookup or the
            // call throws. The trace is then printed and the menu still opens, without icons.
            val fields = popupMenu.javaClass.declaredFields
            if (fields.isNotEmpty()) {
                val field = fields[0]
                field.isAccessible = true
                val menuPopupHelper = field.get(popupMenu)
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon",
                    Boolean::class.javaPrimitiveType
                )
                setForceIcons.invoke(menuPopupHelper, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        popupMenu.inflate(R.menu.menu_more)
        // Returns true for the three handled ids so the click counts as consumed; any other id
        // falls through to false.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when(menuItem.itemId){
                R.id.action_delete -> {
                    clickListener.deleteCategory(product)
                    return@setOnMenuItemClickListener true
                }
                R.id.action_edit -> {
                    clickListener.editCategory(product)
                    return@setOnMenuItemClickListener true
                }
                R.id.action_profit -> {
                    clickListener.moreDetails(product)
                    return@setOnMenuItemClickListener true
                }
            }
            false
        }
        popupMenu.show()

    }

    /**
     * Counts the displayed list, so the count shrinks while a filter is active.
     */
    override fun getItemCount(): Int {
        return item.size
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Replaces the constructor context with the RecyclerView's own, and showPopUps later
        // builds its menus from it.
        context = parent.context

        val view =
            LayoutInflater.from(context).inflate(R.layout.row_stock_report, parent, false)

        return MyViewHolder(view)
    }


    @SuppressLint("SetTextI18n", "NewApi")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = item[position]
        val name = model.purchaseName
        val desc = model.purchaseDesc
        val remain_qty = model.quantity
        val buy_price = FormattedAmount.getFormatedAmount(BigDecimal(model.buyingPrice))

        holder.tvName.text = name
        holder.tvDesc.text = desc
        holder.tvBp.text = buy_price
        holder.tvRemain.text = remain_qty

        // The listener is set again on every bind because recycled holders move between rows and
        // must capture the current model.
        holder.more_options.setOnClickListener {
            showPopUps(holder.more_options, model)
        }

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the UI thread under Filter's contract and only builds results. An empty
             * query returns fullList whole. Otherwise rows are kept whose purchaseName contains
             * the query ignoring case, for example "Sug" keeps "Brown sugar". Every purchaseName
             * must be non-null here.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val charString = constraint.toString()
                val resultList: List<StockResponse>?
                if (charString.isEmpty()) {
                    resultList = fullList
                } else {
                    val filteredList: MutableList<StockResponse> = ArrayList()
                    for (stock in fullList!!) {
                        if (stock.purchaseName!!.lowercase().contains(charString.lowercase())) {
                            filteredList.add(stock)
                        }
                    }
                    resultList = filteredList
                }
                val filterResults = FilterResults()
                filterResults.count = resultList!!.size
                filterResults.values = resultList
                return filterResults
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Runs on the UI thread, which is why item is swapped here and not in
                // performFiltering.
                item = results.values as List<StockResponse>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Host callbacks; popup choices reach deleteCategory, editCategory and moreDetails.
     */
    interface ClickListener {
        fun clickedDelete(myModel: StockResponse)
        fun clickedUpdate(myModel: StockResponse)
        fun clickedItem(myModel: StockResponse)
        fun editCategory(stock: StockResponse)
        fun deleteCategory(stock: StockResponse)
        fun moreDetails(stock: StockResponse)
    }

}
