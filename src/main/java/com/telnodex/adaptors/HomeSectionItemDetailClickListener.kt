/*
 * On click, asynchronously fetches the detail of the holder's item, which must be set or the !!
 * throws, and passes the response to the activity's onItemDetailReceivedWithoutPlay callback.
 */
package com.telnodex.adaptors

import android.view.View

import com.telnodex.api.RetrofitClient

class HomeSectionItemDetailClickListener(
    private val holder: HomeSectionItemAdaptor.musicViewHolder,
    private val adaptor: HomeSectionItemAdaptor
):
    View.OnClickListener {
    override fun onClick(v: View?) {
        RetrofitClient.getInstance().getItemDetail(holder.item!!.id).enqueue(this.adaptor.activity.onItemDetailReceivedWithoutPlay)
    }
}
