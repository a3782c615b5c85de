/*
 * Shows stock items in a RecyclerView, each row with name, description, remaining quantity and a
 * labelled buying price. Every row has three tappable areas that pass its StockResponse to the
 * ClickListener to sell, update or delete it. item holds the rows on screen and fullList the
 * complete set; setData replaces both, while the filter only narrows item. The filter matches on
 * category_name, not on the product name, so a search keeps every product in a matching category.
 */
package net.fendeto.stockmanager.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import java.util.Locale
import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.model.responses.StockResponse
import net.fendeto.stockmanager.utils.FormattedAmount

class StockAdapter(
    private var item: List<StockResponse>,
    private var context: Context,
    private var clickListener: ClickListener
) : RecyclerView.Adapter<StockAdapter.MyViewHolder>(), Filterable {
    /**
     * Also resets fullList, so later searches look through the new data rather than the old.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(item: List<StockResponse>) {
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
            .inflate(R.layout.row_product, parent, false)

        //returns the view
        return MyViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        //Get our model
        val myModel = item[position]
        val itemName = myModel.purchaseName
        val itemDesc = myModel.purchaseDesc
        // Labels are joined as plain text: quantity 12 gives "In Stock: 12", and the buying price
        // is formatted through BigDecimal before its label is added.
        val remain = "In Stock: " + myModel.quantity
        val bp = "Buying Price: " + FormattedAmount.getFormatedAmount(BigDecimal(myModel.buyingPrice))

        //Bind the views
        holder.tvName.text = itemName
        holder.tvDesc.text = itemDesc
        holder.tvBp.text = bp
        holder.tvRemains.text = remain

        // Each bind replaces the listeners on the recycled row, so taps always report the model at
        // the current position.
        holder.tvSellingProduct.setOnClickListener {
            clickListener.clickedItem(myModel)
        }
        holder.tvUpdateProduct.setOnClickListener {
            clickListener.clickedUpdate(myModel)
        }
        // The delete action sits on the layout with id typeBg.
        holder.rvDelete.setOnClickListener {
            clickListener.clickedDelete(myModel)
        }
    }

    //override filter
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filterResults = FilterResults()
                // An empty query restores every row from fullList.
                if (charSequence.isEmpty()) {
                    filterResults.count = fullList!!.size
                    filterResults.values = fullList
                } else {
                    val query = charSequence.toString().lowercase(Locale.getDefault())
                    val matches: MutableList<StockResponse> =
                        ArrayList()
                    for (stock in fullList!!) {
                        // Only category_name is compared, lowercased in the default locale, and it
                        // must be non-null for each row here since !! throws otherwise; query
                        // "bev" keeps products in "Beverages" whatever their own name.
                        if (stock.category_name!!
                                .lowercase(Locale.getDefault())
                                .contains(query)
                        ) {
                            matches.add(stock)
                        }
                    }
                    filterResults.count = matches.size
                    filterResults.values = matches
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Only the displayed list changes; fullList keeps every row, so a later empty
                // query brings them all back.
                item = filterResults.values as List<StockResponse>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Initialised at construction from the constructor's item list, before setData is ever called.
     */
    private var fullList: List<StockResponse>? = item

    /**
     * Finds the row views once per inflated row, so binding only sets text and listeners.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.tvName)
        var tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
        var tvRemains: TextView = itemView.findViewById(R.id.tvRemains)
        var tvBp: TextView = itemView.findViewById(R.id.tvBuyingPrice)
        var tvSellingProduct: RelativeLayout = itemView.findViewById(R.id.sellProduct)
        var tvUpdateProduct: RelativeLayout = itemView.findViewById(R.id.updateProduct)
        var rvDelete: RelativeLayout = itemView.findViewById(R.id.typeBg)

    }

    /**
     * Each method receives the StockResponse of the row whose area was tapped.
     */
    interface ClickListener {
        fun clickedItem(myModel: StockResponse)
        fun clickedUpdate(myModel: StockResponse)
        fun clickedDelete(myModel: StockResponse)
    }
}
