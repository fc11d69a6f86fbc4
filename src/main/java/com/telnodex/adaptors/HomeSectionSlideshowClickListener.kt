/*
 * On click, pauses the holder's player and asks the adaptor to open the full slideshow at the
 * currently shown image, passing the shared video player's position.
 */
package com.telnodex.adaptors

import android.view.View

import com.telnodex.Constants.Constants
import com.telnodex.models.Item

class HomeSectionSlideshowClickListener(
    private val holder: HomeSectionItemAdaptor.musicViewHolder,
    private val item: Item,
    private  val adaptor: HomeSectionItemAdaptor
):
    View.OnClickListener {
    override fun onClick(v: View?) {
        holder.player?.pause()
        // indexOf gives -1 when currentUrl is not in the list; the !! throws only when images is
        // null.
        adaptor.openFullSlideShow(
            item.images?.indexOf(holder.currentUrl)!!,
            Constants.videoPlayer?.currentPosition,
            item.images,
            holder
        )
    }
}
