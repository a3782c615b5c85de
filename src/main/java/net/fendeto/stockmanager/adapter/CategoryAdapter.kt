/*
 * Binds a list of CategoryResponse items to category_row views in a RecyclerView and filters them
 * by name. The visible list, categoryResponse, drives getItemCount and onBindViewHolder, while
 * fullList keeps the unfiltered source that every search runs against. The filter replaces only
 * the visible list, so setData must reset both lists. Row taps go to the ClickListener directly,
 * and the popup menu's edit and delete items are forwarded to it as well.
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

class CategoryAdapter(private var categoryResponse: List<CategoryResponse>, var clickListener: ClickListener) :
    RecyclerView.Adapter<CategoryAdapter.CategoryAdapterVH>(), Filterable {
    /**
     * Set from the parent in onCreateViewHolder and null before then; showPopUps hands it to
     * PopupMenu, which relies on at least one holder having been created.
     */
    private var context: Context? = null
    /**
     * Full unfiltered list, first the constructor's, then each setData's. The filter always
     * searches this, never the visible list.
     */
    private var fullList: List<CategoryResponse>? = categoryResponse

    /**
     * Replacing both lists drops any active filter, so all new items show until the filter is run
     * again.
     */
    fun setData(categoryResponse: List<CategoryResponse>) {
        this.categoryResponse = categoryResponse
        this.fullList = categoryResponse
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAdapterVH {
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.category_row, parent, false)
        return CategoryAdapterVH(view)
    }

    override fun getItemCount(): Int {
        return categoryResponse.size
    }

    /**
     * Listeners are set on every bind and capture the item at this position, so a recycled holder
     * always acts on its current item.
     */
    override fun onBindViewHolder(holder: CategoryAdapterVH, position: Int) {
        val response = categoryResponse[position]
        holder.name.text = response.name
        holder.itemView.setOnClickListener { clickListener.clickCategory(response) }
        holder.more_options.setOnClickListener {
            showPopUps(holder.more_options, response)
        }
    }


    /**
     * The reflection reads the menu's first declared field and calls setForceShowIcon(true) on its
     * value. Any failure, such as a missing method or a null field value, is caught and printed,
     * and the menu is still shown.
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
        // Returning true consumes the click for the two handled ids; any other id returns false
        // and is left to the default handling.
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
             * An empty query returns fullList itself. Otherwise, both sides are lowercased with
             * the default locale and a substring test is applied; for example, "Dr" becomes "dr"
             * and matches both "Drinks" and "Hydrant".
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
                        // Every category name must be non-null here, because a null name throws
                        // and the search fails.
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
                // Only the visible list is swapped, and fullList stays intact, so a shorter or
                // empty query can bring back items that an earlier query hid.
                categoryResponse = filterResults.values as List<CategoryResponse>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The host implements these callbacks: clickCategory is triggered by a row tap, and
     * editCategory and deleteCategory by the popup menu.
     */
    interface ClickListener {
        fun clickCategory(categoryResponse: CategoryResponse)
        fun deleteCategory(categoryResponse: CategoryResponse)
        fun editCategory(categoryResponse: CategoryResponse)
    }


    /**
     * Views are looked up once per holder and reused on every rebind.
     */
    class CategoryAdapterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<TextView>(R.id.cat_name)
        var more_options = itemView.findViewById<ImageView>(R.id.more_options)
    }
}
