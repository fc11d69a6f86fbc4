/*
 * These tests drive the Latest, Search and Contact screens and the side drawer through clicks,
 * starting from the launched MainActivity as a user would. Answers from the local web service
 * arrive asynchronously, so each step waits with TestHost.waitFor, which runs the main looper and
 * the device clock until a condition holds. The current screen is read through screen(), the
 * fragment in the main container. State shared across steps is held in TestHost.server, which
 * records the tokens and contact messages it received, and in RetrofitClient.baseUrl, which one
 * test redirects to make calls fail.
 */
package com.telnodex

import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.Constants.Constants
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.api.RetrofitClient
import com.telnodex.common.UserConfig
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.MaincategoryInfoModule
import com.telnodex.db.RecentSearchDb
import com.telnodex.fragments.Contact
import com.telnodex.fragments.Home
import com.telnodex.fragments.Latest
import com.telnodex.fragments.SearchFragment
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Latest, Search, Contact and the drawer, each reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Reads the adapter's data rather than the laid-out rows, so it also includes items scrolled
     * out of view.
     */
    private fun ids(list: RecyclerView) = (list.adapter as ItemAdaptor).items.map { it.id }

    @Test
    fun latestFiltersApplySaveAndReload() {
        TestHost.start()
        val activity = startMain()
        activity.findViewById<View>(R.id.btnLatest).performClick()
        // The first page of Latest holds 10 items, which is the sign that the list has loaded.
        TestHost.waitFor("latest items") { activity.screen() is Latest && activity.findViewById<RecyclerView>(R.id.itemList).count() == 10 }
        val latest = activity.screen() as Latest
        val list = activity.findViewById<RecyclerView>(R.id.itemList)
        activity.findViewById<View>(R.id.filters).performClick()
        // Opening the filters must both expand the panel and show the overlay behind it.
        assertTrue(activity.findViewById<ExpandableLayout>(R.id.expandable_layout).isExpanded)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.overlay_layout).visibility)
        val grid = activity.findViewById<RecyclerView>(R.id.list_category)
        TestHost.waitFor("filter grid") { grid.childCount == 4 }
        (0 until 4).map { grid.getChildAt(it) }.first { TestHost.texts(it) == listOf("Live") }.performClick()
        activity.findViewById<View>(R.id.btn_apply).performClick()
        // Applying Live alone narrows the list to items 140 and 139, newest first.
        TestHost.waitFor("filtered items") { ids(list) == listOf("140", "139") }
        assertFalse(activity.findViewById<ExpandableLayout>(R.id.expandable_layout).isExpanded)
        // Applying also collapses the panel and leaves one chip for the single chosen category.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.sub_filter_recycler).count())
        // The choice is saved locally as main-category ids; Live is saved as "4".
        assertEquals(listOf("4"), Constants.getFromLocal(activity))
        activity.findViewById<View>(R.id.btn_select_all).performClick()
        // Select all and deselect all flip every category in the fragment's list, not only the
        // visible cells.
        assertTrue(latest.filterCategories.all { it.selected })
        activity.findViewById<View>(R.id.btn_deselect_all).performClick()
        assertTrue(latest.filterCategories.none { it.selected })

        // A new Latest instance must read the saved filter and show the same two items without any
        // tap.
        activity.loadLatestFragment("latest", "")
        TestHost.waitFor("saved filter used again") { activity.screen() !== latest && ids(activity.findViewById(R.id.itemList)) == listOf("140", "139") }
        val chips = activity.findViewById<RecyclerView>(R.id.sub_filter_recycler)
        TestHost.waitFor("chip") { chips.childCount == 1 }
        chips.getChildAt(0).findViewById<View>(R.id.btnRemove).performClick()
        // Removing the chip leaves the filtered list in place at first; the full list of 10 comes
        // back only after a delay.
        assertEquals(listOf("140", "139"), ids(activity.findViewById(R.id.itemList)))
        TestHost.waitFor("reload after the delay") { ids(activity.findViewById(R.id.itemList)).size == 10 }
        // Scrolling far past the end asks for the next page, which brings the list to 20 items.
        activity.findViewById<RecyclerView>(R.id.itemList).scrollBy(0, 100000)
        TestHost.waitFor("next page") { ids(activity.findViewById(R.id.itemList)).size == 20 }
    }

    @Test
    fun drawerReachesModesContactAndSwitches() {
        TestHost.start()
        val activity = startMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        activity.findViewById<View>(R.id.btnSettings).performClick()
        TestHost.waitFor("drawer open") { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) } // frames drive the slide
        activity.findViewById<View>(R.id.menuPodcast).performClick()
        // Podcast mode shows its own list of 4 items and hides the filters button.
        TestHost.waitFor("podcasts") { activity.screen() is Latest && activity.findViewById<RecyclerView>(R.id.itemList).count() == 4 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.filters).visibility)
        activity.findViewById<View>(R.id.menuEditorPic).performClick()
        // The mode string "editorpic" is checked along with the count of 8, so an old Latest
        // instance with 8 items cannot pass.
        TestHost.waitFor("editor's picks") { (activity.screen() as? Latest)?.mode == "editorpic" && activity.findViewById<RecyclerView>(R.id.itemList).count() == 8 }
        activity.findViewById<View>(R.id.menuContact).performClick()
        TestHost.waitFor("contact") { activity.screen() is Contact }

        // TestHost.start handed this install a token, which the app must already have sent as
        // enabled, with device "A".
        assertTrue(TestHost.server.tokens.contains(mapOf("token" to TestHost.token, "enabled" to "1", "device" to "A")))
        activity.findViewById<SwitchCompat>(R.id.switchNotifications).performClick()
        // Turning notifications off is saved locally at once, while the new token state reaches
        // the server later, so only the second check waits.
        assertFalse(UserConfig.getInstance(activity).getSettings())
        TestHost.waitFor("token sent") { TestHost.server.tokens.lastOrNull() == mapOf("token" to TestHost.token, "enabled" to "0", "device" to "A") }
        activity.findViewById<SwitchCompat>(R.id.switchImages).performClick()
        // Turning images off must change both the in-memory flag and the stored setting.
        assertFalse(Constants.imagesEnabled)
        assertFalse(UserConfig.getInstance(activity).getIsImagesEnabled())
    }

    @Test
    fun contactChecksEachFieldThenSends() {
        TestHost.start()
        val activity = startMain()
        activity.findViewById<View>(R.id.menuContact).performClick()
        TestHost.waitFor("contact") { activity.screen() is Contact }
        val name = activity.findViewById<EditText>(R.id.contact_ed_search)
        val email = activity.findViewById<EditText>(R.id.contact_ed_email)
        val message = activity.findViewById<EditText>(R.id.contact_ed_message)
        val send = activity.findViewById<View>(R.id.contact_text_send)
        // The count before sending lets the test prove that none of the four rejected forms was
        // sent.
        val sent = TestHost.server.contacts.size
        // Each row breaks one field, in the order the screen checks them: name, email, email
        // format, message. Each must give its own toast.
        for ((fields, toast) in listOf(
            listOf("", "a@b.org", "Hi") to "Name can not be blank",
            listOf("Ann", "", "Hi") to "Email can not be blank",
            listOf("Ann", "not-an-email", "Hi") to "Enter valid email",
            listOf("Ann", "a@b.org", "") to "Message can not be blank")) {
            name.setText(fields[0]); email.setText(fields[1]); message.setText(fields[2])
            send.performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        message.setText("Hello there")
        send.performClick()
        // Waiting for the name box to clear as well shows that the screen has handled the answer,
        // not only that the server received the message.
        TestHost.waitFor("sent") { TestHost.server.contacts.size == sent + 1 && name.text.isEmpty() }
        // The server must receive the fields under these keys, with the name and email from the
        // last rejected row.
        assertEquals(mapOf("fullname" to "Ann", "email" to "a@b.org", "msg" to "Hello there"), TestHost.server.contacts.last())
        assertEquals("Thank you, your message was sent", ShadowToast.getTextOfLatestToast())
        assertEquals("", message.text.toString())
    }

    @Test
    fun screensOutliveErrorAnswersFailuresAndLeaving() {
        val player = TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        // An empty category list is stored first, so the screens find no categories on the device
        // either.
        MaincategoryInfoModule.insertMainCategoryInformation(arrayListOf(), DatabaseHelper.getDBInstance(app))
        val stub = TestHost.server.baseUrl()
        RetrofitClient.baseUrl = stub + "media/" // every call answers 404, with no body
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home must still come up, although every call fails.
        TestHost.waitFor("Home") { activity.screen() is Home }
        activity.loadSearchFragment()
        TestHost.waitFor("search") { activity.screen() is SearchFragment }
        activity.findViewById<SearchView>(R.id.search).setQuery("item", true)
        // A failed search must end in the no-results view instead of hanging in a loading state.
        TestHost.waitFor("no results") { activity.findViewById<View>(R.id.noResultsView).visibility == View.VISIBLE }
        // Latest gets no categories, by an error answer or a failure, and lists its items all the same.
        for (url in listOf(stub + "media/", TestHost.unreachableUrl())) {
            RetrofitClient.baseUrl = url
            activity.loadLatestFragment("latest", "")
            // The fragment's first requests go out while the bad URL is still set; the good URL is
            // restored only afterwards, so the item requests that follow succeed.
            activity.supportFragmentManager.executePendingTransactions()
            RetrofitClient.baseUrl = stub
            TestHost.waitFor("latest items") { (activity.screen() as Latest).requireView().findViewById<RecyclerView>(R.id.itemList).count() == 10 }
        }
        activity.loadSearchFragment()
        TestHost.waitFor("search") { activity.screen() is SearchFragment }
        val search = activity.screen() as SearchFragment
        activity.findViewById<SearchView>(R.id.search).setQuery("item", true)
        activity.findViewById<View>(R.id.sidebar_icon).performClick() // back, while the search is on its way
        activity.supportFragmentManager.executePendingTransactions()
        // Waiting until loading ends means the late answer was handled after the screen left; the
        // screen must then no longer be listening to the player.
        TestHost.waitFor("the answer after leaving") { !search.is_loading }
        assertFalse(player.getMPlayerListners().contains(search))
    }

    @Test
    fun searchPagesRemembersAndDeletes() {
        TestHost.start()
        val activity = startMain()
        activity.findViewById<View>(R.id.searchBtn).performClick()
        TestHost.waitFor("search") { activity.screen() is SearchFragment }
        val search = activity.screen() as SearchFragment
        val box = activity.findViewById<SearchView>(R.id.search)
        val results = activity.findViewById<RecyclerView>(R.id.searchResults)
        box.setQuery("item", true)
        // The first page of results holds 10 items, and the extra page brings it to 20.
        TestHost.waitFor("first page") { results.count() == 10 }
        search.onloadmore()
        TestHost.waitFor("second page") { results.count() == 20 && !search.is_loading }
        box.setQuery("zzz", true)
        TestHost.waitFor("no results") { activity.findViewById<View>(R.id.noResultsView).visibility == View.VISIBLE }
        // The no-results view names the query that found nothing.
        assertEquals("for zzz", activity.findViewById<TextView>(R.id.txtFor).text)
        box.setQuery("item", true)
        TestHost.waitFor("results again") { !search.is_loading && results.visibility == View.VISIBLE }
        val recent = activity.findViewById<RecyclerView>(R.id.searchSuggesions)
        TestHost.waitFor("recent list") { recent.childCount == 2 }
        // The recent list shows the newest search first and keeps "item" once although it was
        // searched twice.
        assertEquals(listOf("item", "zzz"), recent.texts())
        // Tapping the "zzz" row searches it again and moves it to the top.
        recent.getChildAt(1).performClick()
        TestHost.waitFor("searched again") { !search.is_loading && activity.findViewById<View>(R.id.noResultsView).visibility == View.VISIBLE }
        assertEquals(listOf("zzz", "item"), recent.texts())
        // A left swipe on the top row deletes "zzz" from the stored searches, not only from the
        // list.
        search.itemTouchView.onSwiped(recent.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        assertEquals(listOf("item"), RecentSearchDb(activity, DatabaseHelper.getDBInstance(activity)).getRecentSearches())
        val container = activity.findViewById<View>(R.id.recentSeachContainer)
        val heading = activity.findViewById<View>(R.id.suggessionHeading)
        heading.performClick()
        val first = container.getTag(R.string.expanded)
        heading.performClick()
        // Two taps on the heading must set both states; which state comes first is not fixed, so
        // the two tags are compared as a set.
        assertEquals(setOf("YES", "NO"), setOf(first, container.getTag(R.string.expanded)))
        activity.findViewById<View>(R.id.sidebar_icon).performClick()
        TestHost.waitFor("back home") { activity.screen() is Home }
    }
}
