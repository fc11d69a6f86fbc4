/*
 * Shows one string per row and hands the tapped string to the listener set through init. setItems
 * keeps the caller's list, and removeAt deletes from that same list, so the adapter and its caller
 * share one list; getItemAt reads from it by adapter position.
 */
package com.telnodex.adaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.R

/**
 * The recent searches, newest first; a tap searches again.
 */
class RecentSearchAdaptor : RecyclerView.Adapter<RecentSearchAdaptor.SearchHolder>() {

    private var mInteractionListener: ListInteractionInterface? = null
    private var searches = ArrayList<String>()

    interface ListInteractionInterface {
        fun listItemClicked(searchstring: String)
    }

    class SearchHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val text: TextView = mView.findViewById(R.id.recentSearchText)
    }

    fun init(listener: ListInteractionInterface) {
        mInteractionListener = listener
    }

    /**
     * The list is kept by reference, so later changes by the caller appear at the next bind.
     */
    fun setItems(items: ArrayList<String>) {
        searches = items
    }

    fun getItemAt(position: Int): String = searches[position]

    /**
     * The position must lie between 0 and size minus 1; any other value throws
     * IndexOutOfBoundsException.
     */
    fun removeAt(position: Int) {
        searches.removeAt(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
        return SearchHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_recent_search, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SearchHolder, position: Int) {
        val search = searches[position]
        holder.text.text = search
        // The string is captured at bind time; before init the listener is null and a tap does
        // nothing.
        holder.mView.setOnClickListener { mInteractionListener?.listItemClicked(search) }
    }

    override fun getItemCount(): Int = searches.size
}
