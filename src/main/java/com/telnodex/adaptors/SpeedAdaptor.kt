/*
 * Supplies Speed items to a spinner-style AdapterView. The closed view uses spinner_selected and
 * the open list uses spinner_item, and each shows the item's text in android.R.id.text1. Items are
 * kept in dataSource, which setItems replaces. A new row is inflated on every call.
 */
package com.telnodex.adaptors

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.TextView

import com.telnodex.R
import com.telnodex.models.Speed

import java.util.ArrayList

class SpeedAdaptor : BaseAdapter
{

    var ctx : Context
    val inflater : LayoutInflater
    var dataSource = ArrayList<Speed>()
    constructor(ctx:Context):super()
    {
        this.ctx = ctx
        // The inflater is obtained once here from the context and reused for every row.
        inflater = this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


    //region OVERRIDE METHODS
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Passing parent with attachToRoot false applies the layout's params without adding the
        // row to the parent.
        val rowView = inflater.inflate(R.layout.spinner_item, parent, false)
        val speed = getItem(position)
        rowView.findViewById<CheckedTextView>(android.R.id.text1).setText(speed.text)
        return rowView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = inflater.inflate(R.layout.spinner_selected, parent, false)
        val speed = getItem(position)
        rowView.findViewById<TextView>(android.R.id.text1).setText(speed.text)
        return rowView
    }

    override fun getItem(position: Int): Speed {
        return dataSource[position]
    }

    // The id returned is the Speed's own id, not its position.
    override fun getItemId(position: Int): Long {
        if(dataSource.size< position) return 0;
        return  dataSource[position].id.toLong()
    }


    override fun getCount(): Int {
        return dataSource.size
    }

    fun setItems(items : ArrayList<Speed>)
    {
        // Replaces the list by reference; no change notification is sent here.
        dataSource = items
    }

    //endregion OVERRIDE METHODS

    //region HELPER METHODS
    fun markSelectedActive(selected:Float?)
    {
    }
    //endregion HELPER METHODS
}
