/*
 * Robolectric tests of the start screen against TestHost's stub. They cover categories and
 * sections loaded from the web and saved locally, and local categories reused while the stored
 * cache key matches the server's. They also cover the category popup, the path from category to
 * items, and a distinct row layout for each home section type.
 */
package com.telnodex

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.Constants.Constants
import com.telnodex.common.UserConfig
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.MaincategoryInfoModule
import com.telnodex.fragments.Category
import com.telnodex.fragments.Items
import com.telnodex.models.MainCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun startShowsCategoriesAndSectionsFromTheWeb() {
        TestHost.start()
        val activity = startMain()
        val categories = activity.findViewById<RecyclerView>(R.id.mainCategoryView)
        TestHost.waitFor("categories") { categories.count() == 4 }
        // One header section and seven footer sections together make the eight sections saved
        // locally.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.homeHeaderSectionsView).count())
        assertEquals(7, activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView).count())
        assertTrue(TestHost.texts(activity.window.decorView).containsAll(listOf("News", "Top Stories", "Gut Morgn #1")))
        val app = RuntimeEnvironment.getApplication()
        // Loading from the web also stores the categories, the server's cache key and the home
        // sections.
        val saved = MaincategoryInfoModule(app).selectAllMainCategoryList(DatabaseHelper.getDBInstance(app))
        assertEquals(listOf("1", "2", "3", "4"), saved.map { it.id })
        assertEquals(TestHost.server.cacheKey, UserConfig.getInstance(app).getCacheVersion())
        assertEquals(8, Constants.getHOmeSectionsFromLocal(app)!!.size)
    }

    @Test
    fun localCategoriesStayUntilTheCacheKeyChanges() {
        TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        MaincategoryInfoModule.insertMainCategoryInformation(
            arrayListOf(MainCategory("9", "Local", TestHost.server.baseUrl() + "media/c1.png", false, "")), DatabaseHelper.getDBInstance(app))
        // With the stored key equal to the server's, the saved category list is used.
        UserConfig.getInstance(app).saveCachekeyInLocal(TestHost.server.cacheKey)
        val current = startMain()
        // Checked without waiting, so the local list must be shown during startMain itself.
        assertEquals(listOf("Local"), current.findViewById<RecyclerView>(R.id.mainCategoryView).texts())
        // A stale key makes the next start fetch the web categories and store the new key.
        UserConfig.getInstance(app).saveCachekeyInLocal("old")
        val stale = startMain()
        TestHost.waitFor("web categories") { stale.findViewById<RecyclerView>(R.id.mainCategoryView).count() == 4 }
        assertEquals(TestHost.server.cacheKey, UserConfig.getInstance(app).getCacheVersion())
    }

    @Test
    fun categoryPopupThenCategoryThenItems() {
        TestHost.start()
        val activity = startMain()
        val popup = activity.findViewById<View>(R.id.mainCategoryViewPopup)
        // btnCategory toggles the popup: the first click shows it and the second hides it.
        activity.findViewById<View>(R.id.btnCategory).performClick()
        assertEquals(View.VISIBLE, popup.visibility)
        activity.findViewById<View>(R.id.btnCategory).performClick()
        assertEquals(View.GONE, popup.visibility)
        val categories = activity.findViewById<RecyclerView>(R.id.mainCategoryView)
        TestHost.waitFor("categories") { categories.count() == 4 }
        // First category, then its second sub category, Local News, which opens a ten-row Items
        // list.
        categories.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestHost.waitFor("sub categories") { activity.screen() is Category && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() == 3 }
        assertEquals(listOf("Top Stories", "Local News", "World"), activity.findViewById<RecyclerView>(R.id.subCategoryView).texts())
        activity.findViewById<RecyclerView>(R.id.subCategoryView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestHost.waitFor("items") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() == 10 }
        // Closing Items returns to the Category screen.
        activity.findViewById<View>(R.id.button_close).performClick()
        TestHost.waitFor("back") { activity.screen() is Category }
    }

    @Test
    fun eachSectionTypeGetsItsOwnRowLayout() {
        TestHost.start()
        val activity = startMain()
        val footer = activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)
        val rows = HashMap<String, View>()
        // count() is read once; each section is scrolled into view so its holder and inner list
        // are bound.
        for (i in 0 until footer.count()) {
            footer.scrollToPosition(i)
            TestHost.waitFor("section $i") { footer.findViewHolderForAdapterPosition(i) != null }
            val section = footer.findViewHolderForAdapterPosition(i)!!.itemView
            val items = section.findViewById<RecyclerView>(R.id.sectionItems)
            TestHost.waitFor("rows") { items.findViewHolderForAdapterPosition(0) != null }
            // Keyed by section title, each entry is the first bound row of that section's inner
            // list; a repeated title would overwrite an earlier one.
            rows[section.findViewById<android.widget.TextView>(R.id.sectionTitle).text.toString()] = items.findViewHolderForAdapterPosition(0)!!.itemView
        }
        // Each section type is told apart by a view id that its row layout holds.
        assertTrue(rows["Video Shows"]!!.findViewById<View>(R.id.playerView) != null)
        assertTrue(rows["Niggunim"]!!.findViewById<View>(R.id.videoImageSlider) != null)
        assertTrue(rows["Talks"]!!.findViewById<View>(R.id.backgroundImageView) != null)
        assertTrue(rows["Local News"]!!.findViewById<View>(R.id.long_description) != null)
        // The Choir row's title keeps the CRLF line break of its text.
        assertTrue(rows["Choir"]!!.findViewById<android.widget.TextView>(R.id.txt_title).text.contains("\r\n"))
    }
}
