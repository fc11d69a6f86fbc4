/*
 * Feeds a RecyclerView of MainCategory items in one of three row styles, chosen for the whole list
 * by the viewType string: image tiles, filter chips, or selected chips with a remove button. The
 * owner calls init to register a ListInteractionInterface and the mode, then sets categories.
 * getItemViewType maps the mode to 0, 1 or 2, and onCreateViewHolder inflates the holder for that
 * code. onBindViewHolder then casts back to that holder and fills it, sending clicks to the
 * registered listener.
 */
package com.telnodex.adaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.telnodex.R
import com.telnodex.common.CommonHelper
import com.telnodex.models.MainCategory

import java.util.ArrayList

class MainCategoryAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receiver for row and remove-button clicks. Only init sets it, and it must be set before any
     * click, since the listeners dereference it with !!.
     */
    private var mInteractionListener : ListInteractionInterface? = null
    private var maincategories = ArrayList<MainCategory>()
    /**
     * Mode string read by getItemViewType: "HOME" gives 0, "FILTER" gives 1, and any other value
     * gives 2.
     */
    var viewType = "HOME"

    /*
     * define an interface for listeners to become subscribed to events of interest
     */
    interface ListInteractionInterface {
        fun listItemClicked(category: MainCategory)
        /**
         * Has an empty default body, so implementers that never show the remove button need not
         * override it.
         */
        fun btnRemoveClicked(category: MainCategory) { }
    }
    fun init(activity : ListInteractionInterface, viewType: String?)
    {
        mInteractionListener = activity
        // A null mode keeps the current value, which is "HOME" unless it was changed earlier.
        if(viewType != null) this.viewType = viewType
    }

    /*
     * Create a view holder to represent rows
     */
    class CategoryHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var category: MainCategory? = null
        val catName: TextView = mView.findViewById(R.id.cat_text)
        val catImage: ImageView = mView.findViewById(R.id.catimage)
        init {
            // Sizes each tile so about four and a half fit across the screen, less 28. For
            // example, a screen width of 1080 gives 1080/4.5 - 28 = 212.
            val width = CommonHelper.getScreenWidth().toDouble()/4.5 - 28
            makeSquareOf(catImage, width)
            setTextWidth(catName, width )
        }
        /**
         * Writes the params back so the square size takes effect; the double is truncated to an
         * int.
         */
        fun makeSquareOf(imageView: ImageView, width: Double){
            val params = imageView.layoutParams
            params.height = width.toInt()
            params.width = width.toInt()
            imageView.layoutParams = params
        }
        fun setTextWidth(textView: TextView, width: Double){
            val params = textView.layoutParams
            params.width = width.toInt()
            textView.layoutParams = params

        }
    }
    /*
     * Create a view holder to represent rows
     */
    class FilterHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var category: MainCategory? = null
        val catName: TextView = mView.findViewById(R.id.cat_text)
    }

    class SelectedFilterHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var category: MainCategory? = null
        val catName: TextView = mView.findViewById(R.id.cat_text)
        val btnRemove: ImageButton = mView.findViewById(R.id.btnRemove)
    }

    /*
     * Inflate a view, inject into the row holder
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {

        val view: View

        // These codes match getItemViewType: 0 is a tile, 1 is a filter chip, and anything else is
        // a selected chip with a remove button.
        when (viewType) {
            0 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_main_category,
                        parent, false)
                return CategoryHolder(view)
            }
            1 -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_category_filter,
                        parent, false)
                return FilterHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_category_filter_selected,
                        parent, false)
                return SelectedFilterHolder(view)
            }
        }
    }


    override fun getItemViewType(position: Int): Int {
        // Position is ignored, so every row in one adapter shares the same type. The comparison is
        // case-sensitive, so "home" falls through to 2.
        return if(viewType.equals("HOME")) 0 else if(viewType.equals("FILTER")) 1 else 2
    }

    /**
     * Swaps the backing list by reference. Nothing is notified here, so the caller must notify the
     * RecyclerView after setting it.
     */
    var categories: ArrayList<MainCategory>
        get() = maincategories
        set(categories) {
            maincategories = categories
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // These casts hold because onCreateViewHolder built the holder type that matches the same
        // code.
        if(holder.itemViewType == 0) bindCategoryViewHolder(holder as CategoryHolder, position)
        else if(holder.itemViewType == 1) bindFilterViewHolder(holder as FilterHolder, position)
        else bindSelectedFilterViewHolder(holder as SelectedFilterHolder, position)
    }

    fun bindCategoryViewHolder(holder: CategoryHolder, position: Int)
    {
        holder.category = maincategories[position]
        holder.category?.let{
            holder.catName.text = holder.category?.name
            // Picasso fetches the image asynchronously into the tile's ImageView.
            Picasso.get().load(holder.category?.image).into(holder.catImage)
        }
        holder.mView.setOnClickListener(getClickListener(holder.category))
    }

    fun bindFilterViewHolder(holder: FilterHolder, position: Int)
    {
        holder.category = maincategories[position]
        holder.category?.let {
            val paddingDp = 10

            holder.catName.text = holder.category?.name
            // Both branches reset the background, drawable and padding, since a recycled view may
            // carry the other state; only a selected chip gets the tick on its left. setPadding
            // takes pixels, so the 10 is applied as 10 pixels top and bottom.
            if(it.selected)
            {

                holder.catName.setBackgroundResource(R.drawable.background_category_list_selected)
                holder.catName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0)
                holder.catName.compoundDrawablePadding = 20
                holder.catName.setPadding(11,paddingDp,38,paddingDp)
            }
            else
            {
                holder.catName.setBackgroundResource(R.drawable.background_category_list_filter)
                holder.catName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                holder.catName.compoundDrawablePadding = 20
                holder.catName.setPadding(11,paddingDp,38,paddingDp)
            }
        }

        // The adapter never changes selected itself, so a chip shows a new state only after its
        // item changes and is rebound.
        holder.mView.setOnClickListener(getClickListener(holder.category))
    }

    /**
     * Selected chips get no row click listener; only the remove button reports, through
     * btnRemoveClicked.
     */
    fun bindSelectedFilterViewHolder(holder: SelectedFilterHolder, position: Int)
    {
        holder.category = maincategories[position]
        holder.category?.let {
            holder.catName.text = holder.category?.name
            holder.btnRemove.setOnClickListener(getbtnRemoveClickListener(it))
        }
    }

    override fun getItemCount(): Int {
        return maincategories.size
    }

    /**
     * The category is captured at bind time, so a recycled view gets a fresh listener on every
     * bind.
     */
    private fun getClickListener(category: MainCategory?): View.OnClickListener {
        return View.OnClickListener {
            mInteractionListener!!.listItemClicked(category!!)
        }
    }

    private fun getbtnRemoveClickListener(category: MainCategory): View.OnClickListener {
        return View.OnClickListener {
            mInteractionListener!!.btnRemoveClicked(category)
        }
    }

}
