/*
 * Shows categories with their totals in row_category_report rows and filters them by name. The
 * adapter keeps a visible list for binding and a full list for searching, and setData resets both.
 * Unlike CategoryAdapter, rows have no tap listener, so clickCategory is never called from here;
 * only the popup's edit and delete actions reach the ClickListener.
 */
package net.fendeto.stockmanager.adapter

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

import java.util.Locale

import net.fendeto.stockmanager.R
import net.fendeto.stockmanager.data.model.responses.CategoryResponse

class CategoryReportAdapter(
    private var categoryResponse: List<CategoryResponse>,
    var clickListener: ClickListener
) : RecyclerView.Adapter<CategoryReportAdapter.CategoryAdapterVH>(), Filterable {
    /**
     * Captured in onCreateViewHolder and passed to PopupMenu; it stays null until the first holder
     * exists.
     */
    private var context: Context? = null
    /**
     * Full unfiltered list, first the constructor's, then each setData's.
     */
    private var fullList: List<CategoryResponse>? = categoryResponse

    /**
     * Both lists take the new data, so a filter applied earlier no longer limits what is shown.
     */
    fun setData(categoryResponse: List<CategoryResponse>) {
        this.categoryResponse = categoryResponse
        this.fullList = categoryResponse
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAdapterVH {
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.row_category_report, parent, false)
        return CategoryAdapterVH(view)
    }

    override fun getItemCount(): Int {
        return categoryResponse.size
    }

    override fun onBindViewHolder(holder: CategoryAdapterVH, position: Int) {
        val response = categoryResponse[position]
        holder.name.text = response.name
        // The total is rendered with its plain toString form, with no digit or currency formatting
        // applied here.
        holder.crTotal.text = response.total.toString()

        // Only the more-options icon gets a listener, so tapping the row itself does nothing.
        holder.more_options.setOnClickListener {
            showPopUps(holder.more_options, response)
        }
    }


    /**
     * The reflective call to setForceShowIcon is attempted on the value of the menu's first
     * declared field. Any exception is printed and ignored, and the menu opens either way.
     */
    fun showPopUps(where: View?, product: CategoryResponse) {
        val menu = PopupMenu(context, where)
        try {
            // Force the popup menu to show item icons via reflection
            val fields = menu.javaClass.declaredFields
            if (fields.isNotEmpty()) {
                val field = fields[0]
                field.isAccessible = true
                val menuPopupHelper = field[menu]
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", *arrayOf<Class<*>>(
                        Boolean::class.javaPrimitiveType!!
                    )
                )
                setForceIcons.invoke(menuPopupHelper, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        menu.inflate(R.menu.menu_more)
        // Edit and delete are consumed with true; unknown ids return false.
        menu.setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.action_edit -> {
                    clickListener.editCategory(product)
                    return@setOnMenuItemClickListener true
                }
                R.id.action_delete -> {
                    clickListener.deleteCategory(product)
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }
        menu.show()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matching is case-insensitive substring search over fullList using the default
             * locale; for example, "foo" matches "Food" and "Tofoo". An empty query yields the
             * whole fullList.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filterResults = FilterResults()
                if (charSequence.isEmpty()) {
                    filterResults.count = fullList!!.size
                    filterResults.values = fullList
                } else {
                    val query = charSequence.toString().lowercase(Locale.getDefault())
                    val matches = ArrayList<CategoryResponse>()
                    for (category in fullList!!) {
                        // A null category name throws here, so every name is expected to be set.
                        if (category.name!!.lowercase(Locale.getDefault())
                                .contains(query)
                        ) {
                            matches.add(category)
                        }
                    }
                    filterResults.count = matches.size
                    filterResults.values = matches
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Assigning the results to categoryResponse changes what getItemCount and
                // onBindViewHolder see, and fullList is left unchanged for later queries.
                categoryResponse = filterResults.values as List<CategoryResponse>
                notifyDataSetChanged()
            }
        }
    }

    interface ClickListener {
        fun clickCategory(categoryResponse: CategoryResponse)
        fun deleteCategory(categoryResponse: CategoryResponse)
        fun editCategory(categoryResponse: CategoryResponse)
    }


    /**
     * The view ids here differ from those in category_row, so this holder only works with the
     * row_category_report layout.
     */
    class CategoryAdapterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<TextView>(R.id.crName)
        var crTotal = itemView.findViewById<TextView>(R.id.crTotal)
        var more_options = itemView.findViewById<ImageView>(R.id.categoryMore)
    }
}
