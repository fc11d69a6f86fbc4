/*
 * Declares Retrofit GET calls against one PHP endpoint, where a fixed action query parameter picks
 * the server operation and method parameters are appended as more query parameters. Every method
 * returns an unexecuted Call, so the caller chooses between execute and enqueue and must handle
 * failures itself. All query values are passed as strings, including numeric limits and offsets.
 */
package com.telnodex.api

import com.telnodex.models.CacheResponse
import com.telnodex.models.GenericResponse
import com.telnodex.models.ItemDetail
import com.telnodex.models.ItemsResponse
import com.telnodex.models.MainCategoriesResponse
import com.telnodex.models.SectionsResponse
import com.telnodex.models.SubCategoryResponse
import com.telnodex.models.VersionResponse
import com.telnodex.models.VideoAdResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface Api {
    @GET("webservice.php?action=home_setting")
    fun getHomeSections(
        ): Call<SectionsResponse>

    /**
     * Retrofit appends categoryId, limit, start, column and order after the fixed action
     * parameter, in that order.
     */
    @GET("webservice.php?action=sorting")
    fun getCategoryItems(
        @Query("categoryId") category_id: String,
        @Query("limit") limit: String,
        @Query("start") start: String,
        @Query("column") sortcolumn: String,
        @Query("order") sortOrder: String
        ): Call<ItemsResponse>

    @GET("webservice.php?action=ping")
    fun pingApi(): Call<ResponseBody>

    /**
     * With Streaming, the body is not buffered into memory, so the caller must read the stream off
     * the main thread and close it.
     */
    @Streaming
    @GET
    fun downloadVideo( @Url fileUrl: String ): Call<ResponseBody>

    /**
     * Pages from an item id rather than from a numeric start offset.
     */
    @GET("webservice.php?action=loadmoreafter")
    fun loadMore( @Query("itemId") itemId: String, @Query("limit") limit: String, @Query("categoryId") categoryId: String  ): Call<ItemsResponse>



    @GET("webservice.php?action=search_me")
    fun search( @Query("limit") limit: String,@Query("start") start: String, @Query("searchData") searchString: String ): Call<ItemsResponse>
    @GET("webservice.php?action=editor50items")
    fun popularItems( @Query("limit") limit: String,@Query("start") start: String ): Call<ItemsResponse>
    @GET("webservice.php?action=latest50items")
    fun latestItems( @Query("limit") limit: String,@Query("start") start: String, @Query("filters") filters:String  ): Call<ItemsResponse>
    @GET("webservice.php?action=videopodcast50items")
    fun videoPodcastItems( @Query("limit") limit: String,@Query("start") start: String ): Call<ItemsResponse>
    @GET("webservice.php?action=maincategory")
    fun getMainCategories(): Call<MainCategoriesResponse>
    @GET("webservice.php?action=subcategory")
    fun getSubCategory(@Query("categoryid") category_id: String): Call<SubCategoryResponse>

    @GET("webservice.php?action=getItemDetail")
    fun getItemDetail(@Query("itemId") itemId: String): Call<ItemDetail>
    /**
     * Save Token
     */
    @GET("webservice.php?action=update_token&device=A")
    fun saveToken(
        @Query("token") token: String,
        @Query("enabled") enabled: String
    ): Call<GenericResponse>

    /**
     * The message fields go out as query parameters of a GET, so they are part of the request URL.
     */
    @GET("webservice.php?action=contact")
    fun contact(
        @Query("fullname") fullname: String,
        @Query("email") email: String,
        @Query("msg") msg: String
    ): Call<GenericResponse>


    @GET("webservice.php?action=videoads")
    fun getVideoAds(
        @Query("video_type") videoType: String
    ): Call<VideoAdResponse>


    @GET("webservice.php?action=validatecache")
    fun getCacheVersion(
        @Query("cachekey") cachekey: String
    ): Call<CacheResponse>

    @GET("webservice.php?action=versions&device_type=A")
    fun validateVersion(
        @Query("versionname") version: String
    ): Call<VersionResponse>

    /**
     * Calls the same action as latestItems with a fixed first page of 20 plus the emergency flag,
     * and takes no arguments.
     */
    @GET("webservice.php?action=latest50items&start=0&limit=20&emergency=1")
    fun getEmergencyNotification(

    ): Call<ItemsResponse>
}
