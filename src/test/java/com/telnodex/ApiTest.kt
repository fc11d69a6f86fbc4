/*
 * Each assertion runs one call synchronously with execute() and checks a single value of its
 * parsed body. A model field that no longer matches the stub's reply therefore fails here.
 */
package com.telnodex

import com.telnodex.api.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every call of the app's API client, the ones no screen uses included, parsed from the stub. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun everyCallReturnsItsModel() {
        TestHost.start()
        val api = RetrofitClient.instance
        assertEquals(8, api.getHomeSections().execute().body()!!.result.size)
        // Listing arguments pass through as strings; the ids are checked in the order they are
        // received.
        assertEquals(listOf("114", "108", "113", "107"), api.getCategoryItems("12", "10", "1", "created_date", "desc").execute().body()!!.result.map { it.id })
        assertEquals("pong", api.pingApi().execute().body()!!.string())
        // downloadVideo takes a full URL; the check is the byte length of the served file.
        assertEquals(5208, api.downloadVideo(TestHost.server.baseUrl() + "media/ad.mp4").execute().body()!!.bytes().size)
        assertEquals(listOf("117", "111", "105"), api.loadMore("106", "3", "12").execute().body()!!.result.map { it.id })
        assertEquals(4, api.search("5", "1", "kehila").execute().body()!!.result.size)
        assertEquals(8, api.popularItems("10", "0").execute().body()!!.result.size)
        assertEquals(listOf("140", "139"), api.latestItems("10", "0", "4").execute().body()!!.result.map { it.id })
        assertEquals(4, api.videoPodcastItems("10", "0").execute().body()!!.result.size)
        assertEquals("News", api.getMainCategories().execute().body()!!.result[0].name)
        assertEquals(3, api.getSubCategory("1").execute().body()!!.result.size)
        // postAdsId comes from the item detail reply, one of Item's ad fields.
        assertEquals("501", api.getItemDetail("105").execute().body()!!.result.postAdsId)
        assertEquals(1, api.saveToken("t", "1").execute().body()!!.status)
        assertEquals("Thank you, your message was sent", api.contact("A", "a@b.org", "Hi").execute().body()!!.msg)
        assertEquals(listOf(true, false), api.getVideoAds("2").execute().body()!!.result.map { it.isPlayable })
        // Compared with the stub's own key, so the test does not fix its value.
        assertEquals(TestHost.server.cacheKey, api.getCacheVersion("old").execute().body()!!.result)
        // The version map's values are untyped; force_update arrives as a Boolean.
        assertEquals(true, api.validateVersion("2.0").execute().body()!!.result["force_update"])
        assertEquals(listOf("109", "114", "102"), api.getEmergencyNotification().execute().body()!!.result.map { it.id })
    }
}
