/*
 * Pages a list of image URLs for a ViewPager and loads each with Picasso into a layout chosen by
 * the from tag. The tags pick img_item by default, img_item_fullview for "fullscreen" and
 * img_item_player for "player". Outside fullscreen, tapping a page opens FullSlideshow with the
 * whole list and the tapped index. Each page's root view is the object handed back to the pager,
 * so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.telnodex.adaptors

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso
import com.telnodex.R
import com.telnodex.activities.FullSlideshow

class ImagesAdaptor(private val context: Context,private val imgs: ArrayList<String>?,var from:String): PagerAdapter() {
    private val mLayoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return imgs?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        Log.d("FROM",from)
        // The default layout is inflated first and replaced when from matches one of the other
        // tags.
        var itemView: View = mLayoutInflater.inflate(R.layout.img_item, container, false)
        var imageView: ImageView = itemView.findViewById(R.id.item_image)
        if(from=="fullscreen") {
            itemView = mLayoutInflater.inflate(R.layout.img_item_fullview, container, false)
            imageView = itemView.findViewById(R.id.item_image)
        }
        if(from=="player"){
            itemView = mLayoutInflater.inflate(R.layout.img_item_player, container, false)
            imageView = itemView.findViewById(R.id.item_image)
        }
        // getCount returns 0 for a null list, so the pager asks for no position here when imgs is
        // null.
        imgs!![position].let {
            Picasso.get().load(it).into(imageView)
        }
        container.addView(itemView)
        if(from!="fullscreen"){
            itemView.setOnClickListener {
                val intent= Intent(context,FullSlideshow::class.java)
                intent.putStringArrayListExtra("images",imgs)
                intent.putExtra("POS",position)
                context.startActivity(intent)
            }
        }
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        try {
            container.removeView(`object` as View)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

}
