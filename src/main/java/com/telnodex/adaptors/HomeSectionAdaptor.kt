/*
 * Holds Home's sections and, for each row bound, builds a new HomeSectionItemAdaptor with the
 * shared context, item interface and feeds module, a box width of 120 dp and the section's
 * category. setSections also adds a feed row in FeedsModule for every item of every section.
 * Sideways rows use reverse layout, while vertical rows do not.
 */
package com.telnodex.adaptors

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.common.dpToPx
import com.telnodex.db.FeedsModule
import com.telnodex.fragments.AppFragment
import com.telnodex.models.Feed
import com.telnodex.models.HomeSection

/**
 * Home's sections: each shows its title and its items through a HomeSectionItemAdaptor that lays
 * them out for the section's type. Podcast sections scroll sideways, the others down.
 */
class HomeSectionAdaptor(
    private val activity: MainActivity,
    private val fragment: AppFragment,
    private val context: Context,
    private val itemInterface: HomeSectionItemAdaptor.ItemInterface,
    private val feedsModule: FeedsModule
) : RecyclerView.Adapter<HomeSectionAdaptor.SectionHolder>() {

    private var sections = ArrayList<HomeSection>()

    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.sectionTitle)
        val items: RecyclerView = view.findViewById(R.id.sectionItems)
    }

    /**
     * The caller's list is kept, not copied. Item ids and category ids are turned into Int, so a
     * non-numeric id throws NumberFormatException.
     */
    fun setSections(sections: ArrayList<HomeSection>) {
        this.sections = sections
        // Each item gets its feed row, as in the other lists, so its play button finds one.
        sections.forEach { section ->
            section.items?.forEach { feedsModule.insertFeedsInfo(Feed(0, it.categoryid.toInt(), it.id.toInt(), 0, false)) }
        }
    }

    fun removeAllSections() {
        sections = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder {
        return SectionHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_section, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val section = sections[position]
        holder.title.text = section.category?.name
        val type = section.category?.sectionType
        // A section without a category or type is laid out vertically.
        val sideways = type == "audio_podcast" || type == "video_podcast"
        // The third argument is reverseLayout: sideways rows start from the right end, while
        // vertical rows keep the normal order.
        holder.items.layoutManager = LinearLayoutManager(
            context, if (sideways) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, sideways
        )
        // A fresh item adaptor on each bind keeps a recycled row from showing an earlier section's
        // items.
        val itemAdaptor = HomeSectionItemAdaptor(activity, fragment)
        itemAdaptor.init(context, itemInterface, feedsModule)
        itemAdaptor.setBoxWidth(dpToPx(120f))
        itemAdaptor.setSectionInfo(section.category)
        // A section without items shows an empty list.
        itemAdaptor.items = section.items ?: ArrayList()
        holder.items.adapter = itemAdaptor
    }

    override fun getItemCount(): Int = sections.size
}
