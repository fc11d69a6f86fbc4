/*
 * Lists sub categories, each with its name, a progress bar filled from
 * FeedsModule.getProgressValueForSub, and a tap that hands the category to the listener. Call init
 * before the rows are bound. Until then the bars show 0 and taps do nothing.
 */
package com.telnodex.adaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.R
import com.telnodex.db.FeedsModule
import com.telnodex.models.MainCategory
import com.telnodex.models.SubCategory

/**
 * The sub categories of a main category, each with the share of its items already read.
 */
class SubCategoryAdaptor : RecyclerView.Adapter<SubCategoryAdaptor.SubCategoryHolder>() {

    private var mInteractionListener: subCategoryInteractionInterface? = null
    private var feedsModule: FeedsModule? = null
    private var subcategories = ArrayList<SubCategory>()

    interface subCategoryInteractionInterface {
        fun listItemClicked(category: SubCategory)
    }

    class SubCategoryHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val name: TextView = mView.findViewById(R.id.subCategoryName)
        val progress: ProgressBar = mView.findViewById(R.id.subCategoryProgress)
    }

    /**
     * Keeps the listener and the feeds module used by onBindViewHolder.
     */
    fun init(listener: subCategoryInteractionInterface, feedModule: FeedsModule, mainCategory: MainCategory?) {
        mInteractionListener = listener
        feedsModule = feedModule
    }

    fun setCategories(categories: ArrayList<SubCategory>) {
        // The caller's list is kept by reference, not copied.
        subcategories = categories
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryHolder {
        return SubCategoryHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_sub_category, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SubCategoryHolder, position: Int) {
        val category = subcategories[position]
        holder.name.text = category.name
        // The value is multiplied by 100 and cut to an Int, so 0.456 gives 45 and 0.999 gives 99.
        // Without a feeds module the bar shows 0.
        holder.progress.progress = ((feedsModule?.getProgressValueForSub(category.id) ?: 0.0) * 100).toInt()
        // Each row's listener captures its own category, so a recycled row reports the category
        // bound last.
        holder.mView.setOnClickListener { mInteractionListener?.listItemClicked(category) }
    }

    override fun getItemCount(): Int = subcategories.size
}
