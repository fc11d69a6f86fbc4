/*
 * Robolectric tests of browsing against the stub that TestHost starts. They cover an Items list
 * that pages on scroll and colours rows by their stored read state, opening one item from a
 * notification intent or from a home row, and the local database stores. Highlights are seen
 * through an observer added to each Items list as its view is made, so that observer must be in
 * place before the activity's first fragments appear.
 */
package com.telnodex

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.HomeSectionItemAdaptor
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.api.RetrofitClient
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Colour of a row's container; throws if that background is not a plain ColorDrawable.
     */
    private fun background(row: View) = (row.findViewById<View>(R.id.music_list_container).background as ColorDrawable).color

    @Test
    fun itemsPageOnScrollWithReadState() {
        TestHost.start()
        val activity = startMain()
        // Item 118 of sub category 12 is stored as read before the list opens, so its row must
        // take the read colour while row 1 keeps the unread one.
        FeedsModule(activity).insertFeedsInfo(Feed(0, 12, 118, 1, false))
        activity.SubbCategoryFragment(SubCategory("12", "Local News", null, false))
        TestHost.waitFor("first page") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() == 10 }
        val list = activity.findViewById<RecyclerView>(R.id.subCategoryView)
        val items = activity.screen() as Items
        assertEquals("118", (list.adapter as ItemAdaptor).items[0].id)
        assertEquals(ContextCompat.getColor(activity, R.color.background_blue_color), background(list.findViewHolderForAdapterPosition(0)!!.itemView))
        list.scrollToPosition(1)
        TestHost.waitFor("second row") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(ContextCompat.getColor(activity, R.color.background_blue_unread), background(list.findViewHolderForAdapterPosition(1)!!.itemView))
        // A failing page request must still clear is_loading, or the list could never ask for
        // more.
        RetrofitClient.baseUrl = TestHost.unreachableUrl()
        items.onloadmore()
        TestHost.waitFor("failed page") { !items.is_loading }
        RetrofitClient.baseUrl = TestHost.server.baseUrl()
        items.onloadmore()
        // A call made while a page is loading is dropped: ten rows plus one more page give 14, and
        // a second fetch would add more.
        assertTrue(items.is_loading)
        items.onloadmore()
        TestHost.waitFor("second page") { list.count() == 14 && !items.is_loading }
        // A real downward scroll to the last row asks for the third page; the stub's empty reply
        // leaves 14 rows.
        list.scrollBy(0, 100000)
        TestHost.waitFor("empty third page") { !items.is_loading }
        assertEquals(14, list.count())
    }

    /** The ids of the rows Items lists highlight, from the time each list is made. */
    private fun highlightedRows(activity: MainActivity): List<String> {
        // Filled later, as lists are made; callers poll it.
        val ids = ArrayList<String>()
        // Registered non-recursively, so only fragments of the activity's own manager are watched.
        // It must run before setup so the first list is seen.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // Views with no subCategoryView, or with another adapter type, are skipped; the
                // adapter must already be set when the view is created.
                val adaptor = v.findViewById<RecyclerView>(R.id.subCategoryView)?.adapter as? ItemAdaptor ?: return
                // The highlight is a row change with the "animate" payload; a playing row's colour is reset after it.
                adaptor.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) {
                        // Only the first row of a changed range is recorded.
                        if (payload == "animate") ids.add(adaptor.items[start].id)
                    }
                })
            }
        }, false)
        return ids
    }

    private fun listed(activity: MainActivity) = (activity.findViewById<RecyclerView>(R.id.subCategoryView).adapter as ItemAdaptor).items.map { it.id }

    @Test
    fun notificationOpensItsItemOnTheSecondPageAndPlaysIt() {
        val player = TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        // The itemId extra stands in for a notification tap. The controller is built but not yet
        // set up, so highlightedRows can hook in first.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("itemId", "136"))
        val highlighted = highlightedRows(controller.get())
        controller.setup()
        TestHost.waitFor("the item highlighted and played") { highlighted == listOf("136") && player.activeAudio?.id == "136" && player.isPlaying() }
        // The opened list holds just that item.
        assertEquals(listOf("136"), listed(controller.get()))
        // A second intent to the running activity must highlight and play the new item too, while
        // the old highlight stays recorded.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("itemId", "125"))
        TestHost.waitFor("the new item highlighted and played") { highlighted == listOf("136", "125") && player.activeAudio?.id == "125" }
    }

    @Test
    fun homeRowOpensItsItemOnTheSecondPageWithoutPlaying() {
        val player = TestHost.start()
        val activity = startMain()
        val highlighted = highlightedRows(activity)
        val footer = activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)
        // Each failed poll scrolls to the section and returns false, so the wait retries until row
        // 3 is bound.
        TestHost.waitFor("Talks section") { footer.findViewHolderForAdapterPosition(3) != null || run { footer.scrollToPosition(3); false } }
        val rows = footer.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<RecyclerView>(R.id.sectionItems)
        TestHost.waitFor("rows") { rows.findViewHolderForAdapterPosition(1) != null }
        val tapped = rows.findViewHolderForAdapterPosition(1) as HomeSectionItemAdaptor.musicViewHolder
        assertEquals("136", tapped.item!!.id)
        // Tapping a home row opens the section's Items list at that item but, unlike the
        // notification path, starts no playback.
        tapped.mainBackgroundView!!.performClick()
        TestHost.waitFor("the item highlighted") { highlighted == listOf("136") }
        assertEquals(listOf("136"), listed(activity))
        assertEquals("Talks", activity.findViewById<android.widget.TextView>(R.id.header_text).text)
        val row = activity.findViewById<RecyclerView>(R.id.subCategoryView).findViewHolderForAdapterPosition(0)!!.itemView
        // Polled, since the highlight colour may land after the change is bound.
        TestHost.waitFor("highlight shown") { background(row) == ContextCompat.getColor(activity, R.color.color_highlight) }
        assertNull(player.activeAudio)
    }

    @Test
    fun localStores() {
        TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        val helper = DatabaseHelper.getDBInstance(app)
        // Getting the helper leaves a non-empty database file at DATABASE_PATH.
        assertTrue(File(DatabaseHelper.DATABASE_PATH + "Yiddish24v2.sqlite").length() > 0)
        val feeds = FeedsModule(app)
        feeds.insertFeedsInfo(Feed(0, 5, 50, 0, false))
        // A second row for item 50 does not replace the first: isExpand stays false until
        // updateAudioStatus runs.
        feeds.insertFeedsInfo(Feed(0, 5, 50, 1, true))
        feeds.insertFeedsInfo(Feed(0, 5, 51, 0, false))
        feeds.insertFeedsInfo(Feed(0, 5, 52, 0, false))
        feeds.insertFeedsInfo(Feed(0, 5, 53, 0, false))
        assertFalse(feeds.fetchNewsFeedsInfo("5", "50").IsExpand)
        feeds.updateAudioStatus("5", "50")
        assertTrue(feeds.fetchNewsFeedsInfo("5", "50").IsExpand)
        // Four distinct items, one of them counted after the update: 1 / 4 = 0.25.
        assertEquals(0.25, feeds.getProgressValueForSub("5"), 0.0)
        feeds.updateLastPos("5", "51", 42000.0)
        // Item 60 has no row yet, but its position is still stored; an item never saved reads as
        // 0.
        feeds.updateLastPos("5", "60", 7000.0)
        assertEquals(42000, feeds.getLastPos("5", "51"))
        assertEquals(7000, feeds.getLastPos("5", "60"))
        assertEquals(0, feeds.getLastPos("5", "61"))
        MaincategoryInfoModule.insertMainCategoryInformation(arrayListOf(MainCategory("1", "A", "a", false, "b"), MainCategory("2", "B", "a", false, "b")), helper)
        // Each insert replaces the stored list: 2 is gone and the new order 3, 1 is kept.
        MaincategoryInfoModule.insertMainCategoryInformation(arrayListOf(MainCategory("3", "C", "a", false, "b"), MainCategory("1", "A", "a", false, "b")), helper)
        assertEquals(listOf("3", "1"), MaincategoryInfoModule(app).selectAllMainCategoryList(helper).map { it.id })
    }
}
