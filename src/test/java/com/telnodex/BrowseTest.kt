package com.telnodex

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.adaptors.HomeSectionItemAdaptor
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.FeedsModule
import com.telnodex.db.MaincategoryInfoModule
import com.telnodex.fragments.Items
import com.telnodex.models.Feed
import com.telnodex.models.MainCategory
import com.telnodex.models.SubCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private fun background(row: View) = (row.findViewById<View>(R.id.music_list_container).background as ColorDrawable).color

    @Test
    fun itemsPageOnScrollWithReadState() {
        TestHost.start()
        val activity = startMain()
        FeedsModule(activity).insertFeedsInfo(Feed(0, 12, 118, 1, false))
        activity.SubbCategoryFragment(SubCategory("12", "Local News", null, false))
        TestHost.waitFor("first page") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() == 10 }
        val list = activity.findViewById<RecyclerView>(R.id.subCategoryView)
        val items = activity.screen() as Items
        assertEquals("118", (list.adapter as com.telnodex.adaptors.ItemAdaptor).items[0].id)
        assertEquals(ContextCompat.getColor(activity, R.color.background_blue_color), background(list.findViewHolderForAdapterPosition(0)!!.itemView))
        list.scrollToPosition(1)
        TestHost.waitFor("second row") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(ContextCompat.getColor(activity, R.color.background_blue_unread), background(list.findViewHolderForAdapterPosition(1)!!.itemView))
        items.onloadmore()
        assertTrue(items.is_loading)
        items.onloadmore()
        TestHost.waitFor("second page") { list.count() == 14 && !items.is_loading }
        list.scrollBy(0, 100000)
        TestHost.waitFor("empty third page") { !items.is_loading }
        assertEquals(14, list.count())
    }

    @Test
    fun deepLinkPlaysTheItem() {
        val player = TestHost.start()
        val activity = startMain()
        activity.SubbCategoryFragment(SubCategory("32", "Talks", "136", true))
        TestHost.waitFor("deep-linked item plays") { player.activeAudio?.id == "136" }
    }

    @Test
    fun homeRowOpensItsSubCategoryWithoutPlaying() {
        val player = TestHost.start()
        val activity = startMain()
        val footer = activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)
        TestHost.waitFor("Talks section") { footer.findViewHolderForAdapterPosition(3) != null || run { footer.scrollToPosition(3); false } }
        val rows = footer.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<RecyclerView>(R.id.sectionItems)
        TestHost.waitFor("rows") { rows.findViewHolderForAdapterPosition(1) != null }
        val tapped = rows.findViewHolderForAdapterPosition(1) as HomeSectionItemAdaptor.musicViewHolder
        tapped.mainBackgroundView!!.performClick()
        TestHost.waitFor("Items of Talks") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() == 4 }
        assertEquals("Talks", activity.findViewById<android.widget.TextView>(R.id.header_text).text)
        val list = activity.findViewById<RecyclerView>(R.id.subCategoryView)
        val idx = (list.adapter as com.telnodex.adaptors.ItemAdaptor).items.indexOfFirst { it.id == tapped.item!!.id }
        TestHost.waitFor("highlight") {
            list.findViewHolderForAdapterPosition(idx)?.let { background(it.itemView) == ContextCompat.getColor(activity, R.color.color_highlight) } == true
        }
        assertNull(player.activeAudio)
    }

    @Test
    fun localStores() {
        TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        val helper = DatabaseHelper.getDBInstance(app)
        assertTrue(File(DatabaseHelper.DATABASE_PATH + "Yiddish24v2.sqlite").length() > 0)
        val feeds = FeedsModule(app)
        feeds.insertFeedsInfo(Feed(0, 5, 50, 0, false))
        feeds.insertFeedsInfo(Feed(0, 5, 50, 1, true))
        feeds.insertFeedsInfo(Feed(0, 5, 51, 0, false))
        feeds.insertFeedsInfo(Feed(0, 5, 52, 0, false))
        feeds.insertFeedsInfo(Feed(0, 5, 53, 0, false))
        assertFalse(feeds.fetchNewsFeedsInfo("5", "50").IsExpand)
        feeds.updateAudioStatus("5", "50")
        assertTrue(feeds.fetchNewsFeedsInfo("5", "50").IsExpand)
        assertEquals(0.25, feeds.getProgressValueForSub("5"), 0.0)
        feeds.updateLastPos("5", "51", 42000.0)
        feeds.updateLastPos("5", "60", 7000.0)
        assertEquals(42000, feeds.getLastPos("5", "51"))
        assertEquals(7000, feeds.getLastPos("5", "60"))
        assertEquals(0, feeds.getLastPos("5", "61"))
        MaincategoryInfoModule.insertMainCategoryInformation(arrayListOf(MainCategory("1", "A", "a", false, "b"), MainCategory("2", "B", "a", false, "b")), helper)
        MaincategoryInfoModule.insertMainCategoryInformation(arrayListOf(MainCategory("3", "C", "a", false, "b"), MainCategory("1", "A", "a", false, "b")), helper)
        assertEquals(listOf("3", "1"), MaincategoryInfoModule(app).selectAllMainCategoryList(helper).map { it.id })
    }
}
