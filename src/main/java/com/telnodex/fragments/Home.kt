/*
 * Runs the home screen: a header whose logo and icons rearrange as the page scrolls, a strip of
 * main categories that also appears in a popup, and two lists of home sections. onCreate fills the
 * categories from the local database, or from the network when the database has none, and sends
 * the stored cache version to the server, which can force a network reload. onResume shows the
 * sections saved locally, then fetches fresh ones, saves them and splits them between the header
 * and footer lists. Scrolling turns scrollY into a 0–100 percent that drives setupHeaderLayout and
 * animateLogoTo.
 */
package com.telnodex.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.HomeSectionAdaptor
import com.telnodex.adaptors.HomeSectionItemAdaptor
import com.telnodex.adaptors.MainCategoryAdaptor
import com.telnodex.api.RetrofitClient
import com.telnodex.common.CommonHelper
import com.telnodex.common.FlurryEvent
import com.telnodex.common.UserConfig
import com.telnodex.common.dpToPx
import com.telnodex.common.getValueBasedOnPercent
import com.telnodex.common.setLeftMargin
import com.telnodex.common.setMargins
import com.telnodex.common.setWidthHeight
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.MaincategoryInfoModule
import com.telnodex.models.CacheResponse
import com.telnodex.models.Feed
import com.telnodex.models.HomeSection
import com.telnodex.models.Item
import com.telnodex.models.MainCategoriesResponse
import com.telnodex.models.MainCategory
import com.telnodex.models.SectionsResponse

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 * Use the [Home.newInstance] factory method to
 * create an instance of this fragment.
 */
class Home : AppFragment(), MainCategoryAdaptor.ListInteractionInterface,
    Callback<MainCategoriesResponse>, View.OnClickListener {

    /**
     * Header views, bound in onCreateView; they stay null until then, so every use goes through
     * safe calls.
     */
    var logoContainer: RelativeLayout? = null
    var popupTitle: TextView? = null
    var logoTop: ImageView? = null
    var logoBottom: ImageView? = null
    var searchIcon: ImageButton? = null
    var latestIcon: ImageView? = null
    var categoryIcon: ImageButton? = null
    var popupContainer: RelativeLayout? = null
    var mainPopup: LinearLayout? = null
    var triangle: ImageView? = null
    /**
     * Both are built in onCreateView with different click interfaces and are filled by
     * updateHomeSectionsAndSave.
     */
    var homeHeaderSectionAdaptor: HomeSectionAdaptor? = null
    var homeFooterSectionAdaptor: HomeSectionAdaptor? = null

    private var homeHeaderSectionsContainer: RecyclerView? = null
    private var homeFooterSectionsContainer: RecyclerView? = null
    private var mainCategoryView: RecyclerView? = null
    private var mainCategoryViewPopup: RecyclerView? = null
    /**
     * One adaptor instance feeds both the inline category strip and the popup strip, so any update
     * to its categories shows in both.
     */
    private val categoryAdaptor = MainCategoryAdaptor()
    /**
     * Set in onCreate before loadCategories runs, which depends on it through a non-null
     * assertion.
     */
    private var mainCategoryModule: MaincategoryInfoModule? = null

    var mainScrollView: NestedScrollView? = null

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Home()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The module must exist before loadCategories, so these two lines keep this order.
        mainCategoryModule = MaincategoryInfoModule(activity)
        loadCategories()
        validateCache()
        FlurryEvent.LogEvent("Home")
    }


    override fun onResume() {
        super.onResume()
        val sectionsFromLocal = Constants.getHOmeSectionsFromLocal(context)
        // Shows the stored sections at once (and saves them again) before the network answer
        // arrives in sectionRecievers.
        updateHomeSectionsAndSave(sectionsFromLocal)
        RetrofitClient.getInstance().getHomeSections().enqueue(sectionRecievers)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // feedsModule is asserted non-null here, so it must be set before the view is created or
        // this throws.
        homeHeaderSectionAdaptor = HomeSectionAdaptor(
            (activity as MainActivity),
            this, requireContext(), itemInterfaceHeader, feedsModule!!
        )

        homeFooterSectionAdaptor = HomeSectionAdaptor(
            (activity as MainActivity),
            this, requireContext(), itemInterfaceFooter, feedsModule!!
        )

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        bottomMargin = view.findViewById(R.id.bottomMargin)

        logoContainer = view.findViewById(R.id.logoContainer)
        popupTitle = view.findViewById(R.id.catSectionTitlePopup)
        logoTop = view.findViewById(R.id.logo_top)
        logoBottom = view.findViewById(R.id.logo_bottom)
        searchIcon = view.findViewById(R.id.searchBtn)
        latestIcon = view.findViewById(R.id.btnLatest)
        categoryIcon = view.findViewById(R.id.btnCategory)
        popupContainer = view.findViewById(R.id.popupContainer)
        mainPopup = view.findViewById(R.id.mainPopup)
        triangle = view.findViewById(R.id.triangle)
        mainCategoryView = view.findViewById(R.id.mainCategoryView)
        mainCategoryViewPopup = view.findViewById(R.id.mainCategoryViewPopup)
        mainScrollView = view.findViewById(R.id.mainScroll)

        // Starts the header in its unscrolled layout before any scroll event arrives.
        setupHeaderLayout(0.0)

        // Maps scroll offset to percent: up to 50 gives 0, above 250 gives 100, and in between it
        // is linear, so scrollY 150 gives (150 − 50) / 200 × 100 = 50. The category popup is
        // closed whenever the header is not fully collapsed.
        mainScrollView?.setOnScrollChangeListener { _, scrollX, scrollY, _, _ ->
            val percent = if (scrollY > 50 && scrollY <= 250) (scrollY - 50) / 200.0 * 100.0 else if (scrollY > 250) 100.0 else 0.0
            setupHeaderLayout(percent)
            Log.d("percent", percent.toString())
            if(percent < 100){
                categoryIcon?.setImageResource(R.drawable.category_icon)
                mainCategoryViewPopup?.visibility = View.GONE
                popupTitle?.visibility = View.GONE
                popupContainer?.visibility = View.GONE
                triangle?.visibility = View.GONE
                mainPopup?.visibility = View.GONE
            }
        }

        latestIcon?.setOnClickListener(this)
        searchIcon?.setOnClickListener(this)
        // Toggles the popup using the popup list's own visibility as the state, and swaps the icon
        // between active and normal.
        categoryIcon?.setOnClickListener {
            if(mainCategoryViewPopup?.visibility == View.VISIBLE){
                categoryIcon?.setImageResource(R.drawable.category_icon)
                mainCategoryViewPopup?.visibility = View.GONE
                popupTitle?.visibility = View.GONE
                popupContainer?.visibility = View.GONE
                triangle?.visibility = View.GONE
                mainPopup?.visibility = View.GONE
            }else{
                mainCategoryViewPopup?.visibility = View.VISIBLE
                popupTitle?.visibility = View.VISIBLE
                popupContainer?.visibility = View.VISIBLE
                categoryIcon?.setImageResource(R.drawable.category_icon_active)
                triangle?.visibility = View.VISIBLE
                mainPopup?.visibility = View.VISIBLE
            }
        }

        // Both strips use a reversed horizontal layout, so items are laid out starting from the
        // end side, and they share one decoration instance.
        categoryAdaptor.init(this, null)
        mainCategoryView!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        mainCategoryView!!.adapter = categoryAdaptor

        mainCategoryViewPopup!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        mainCategoryViewPopup!!.adapter = categoryAdaptor

        val itemDecoration = ItemOffsetDecoration(requireContext(), R.dimen._7sdp)
        mainCategoryView!!.addItemDecoration(itemDecoration)
        mainCategoryViewPopup!!.addItemDecoration(itemDecoration)

        // Set the adapter
        homeHeaderSectionsContainer =
            view.findViewById(R.id.homeHeaderSectionsView)

        homeFooterSectionsContainer =
            view.findViewById(R.id.homeFooterSectionsView)


        homeHeaderSectionsContainer!!.layoutManager =
            LinearLayoutManager(requireContext())
        homeFooterSectionsContainer!!.layoutManager =
            LinearLayoutManager(requireContext())


        // The section lists get their adaptors last, after their layout managers are set.
        homeFooterSectionsContainer!!.adapter = homeFooterSectionAdaptor
        homeHeaderSectionsContainer!!.adapter = homeHeaderSectionAdaptor



        bindSettingsButton(view)
        return view
    }

    /**
     * Sizes are in dp and are converted with dpToPx; the results are integers, so the divisions
     * truncate. For example, with a 1080 px screen and a density of 3, defaultMiddleSpace is (1080
     * − (216 + 480)) / 4 = 96, defaultMiddleSpaceForImage is 540 − (168 + 120) = 252, and
     * defaultMiddleSpaceFor3Image is (540 − (270 + 120)) / 2 = 75.
     */
    fun setupHeaderLayout(percent: Double) {
        val diameter = 160
        val margin = 72
        val iconSize = 56
        val iconMargin = 40
        val screenWidth = CommonHelper.getScreenWidth()
        val defaultMiddleSpace = (screenWidth - (dpToPx(margin.toFloat()) + dpToPx(diameter.toFloat()))) / 4
        val defaultMiddleSpaceForImage = screenWidth / 2 - (dpToPx(iconSize.toFloat()) + dpToPx(iconMargin.toFloat()))
        val defaultMiddleSpaceFor3Image = (screenWidth / 2 - (dpToPx(90f) + dpToPx(iconMargin.toFloat()))) / 2

        animateLogoTo(percent)

        // For each margin, the first value passed to getValueBasedOnPercent is the same one the
        // else branch applies at rest, so at 0 both branches give the same layout.
        if (percent > 0) {
            logoContainer?.setMargins(
                getValueBasedOnPercent(
                    percent, defaultMiddleSpaceForImage.toDouble(), defaultMiddleSpace.toDouble()
                ).toInt(), 0
            )
            categoryIcon?.setLeftMargin(
                getValueBasedOnPercent(percent, 0.0, defaultMiddleSpace.toDouble()).toInt(),
                getValueBasedOnPercent(percent, 0.0, dpToPx(iconMargin.toFloat()).toDouble()).toInt()
            )
            searchIcon?.setMargins(
                getValueBasedOnPercent(
                    percent, defaultMiddleSpaceFor3Image.toDouble(), (defaultMiddleSpace -
                            dpToPx(iconMargin.toFloat())).toDouble()
                ).toInt(), 0
            )
            latestIcon?.setMargins(
                getValueBasedOnPercent(
                    percent, defaultMiddleSpaceFor3Image.toDouble(), defaultMiddleSpace.toDouble()
                ).toInt(), 0
            )
        } else {
            // At rest the category icon has no left margin, and the logo, latest and search icons
            // take their resting spacing.
            logoContainer?.setMargins(defaultMiddleSpaceForImage, 0)
            latestIcon?.setMargins(defaultMiddleSpaceFor3Image, 0)
            searchIcon?.setMargins(defaultMiddleSpaceFor3Image, 0)
            categoryIcon?.setLeftMargin(0, 0)
        }
    }

    /**
     * position is the same 0–100 percent as in setupHeaderLayout.
     */
    fun animateLogoTo(position: Double) {
        println(position)
        if (position > 0) {
            // 50(topWidth) 16(topHeight) to 30 30 0,90 degree
            // bottom to 0
            logoBottom?.alpha = (1.0 - position / 100L).toFloat()
            logoBottom?.rotation = -(getValueBasedOnPercent(position, 0.0, 90.0)).toFloat()
            Log.d(
                "DIMEN",
                (getValueBasedOnPercent(position, 50.0, 30.0)).toString()
            )
            logoTop?.setWidthHeight(
                getValueBasedOnPercent(
                    position, dpToPx(50f).toDouble(), dpToPx(30f).toDouble()
                ).toInt(), getValueBasedOnPercent(
                    position, dpToPx(16F).toDouble(), dpToPx(30F).toDouble()
                ).toInt()
            )
            logoTop?.rotation = -(getValueBasedOnPercent(position, 0.0, 90.0)).toFloat()
            // The negative translation shifts the top logo toward the start while it turns.
            logoTop?.translationX = -(getValueBasedOnPercent(
                position, 0.0, dpToPx(10f).toDouble()
            )).toFloat()
        } else {
            // Restores the resting 50×16 dp size and clears every transform, so scrolling back to
            // the top undoes the animation.
            logoTop?.setWidthHeight(dpToPx(50f), dpToPx(16f))
            logoTop?.rotation = 0f
            logoTop?.translationX = 0f
            logoBottom?.alpha = 1f
            logoBottom?.rotation = 0f
        }
    }

    /**
     * Category taps from either strip open that category through the host activity.
     */
    override fun listItemClicked(category: MainCategory) {
        (activity as MainActivity).openCategoryFragment(category)
    }

    /**
     * Network failure only hides the loader; the categories already shown are kept.
     */
    override fun onFailure(call: Call<MainCategoriesResponse>, t: Throwable) {
        hideLoader()
    }

    override fun onResponse(
        call: Call<MainCategoriesResponse>,
        response: Response<MainCategoriesResponse>
    ) {
        hideLoader()
        // The Runnable is run at once on the calling thread, so it is no more than a scope for the
        // early return.
        Runnable {
            // An error status has no body: the categories shown stay as they are.
            categoryAdaptor.categories = response.body()?.result ?: return@Runnable
            categoryAdaptor.notifyDataSetChanged()
            // The new list is written to the database after the adaptor is updated, so the next
            // loadCategories can read it without the network.
            MaincategoryInfoModule.insertMainCategoryInformation(
                categoryAdaptor.categories,
                DatabaseHelper.getDBInstance(activity)
            )
        }.run()
    }

    /**
     * Sends the stored cache version, or an empty string when none is stored, and lets
     * onCacheResponseReceived decide whether to reload.
     */
    fun validateCache() {
        val cacheVersion = UserConfig.getInstance(requireContext())?.getCacheVersion()
        if (cacheVersion != null) {
            RetrofitClient.getInstance().getCacheVersion(cacheVersion)
                .enqueue(onCacheResponseReceived)
        } else {
            RetrofitClient.getInstance().getCacheVersion("").enqueue(onCacheResponseReceived)
        }
    }

    /**
     * The loader is hidden again by this fragment's onResponse or onFailure, whichever Retrofit
     * calls.
     */
    fun loadcategoriesfromWeb() {
        RetrofitClient.getInstance().getMainCategories().enqueue(this)
        showLoader()
    }

    /**
     * Stores the server's result as the new cache key whenever there is a body; a status of 0
     * triggers a fresh category download.
     */
    var onCacheResponseReceived: Callback<CacheResponse> =
        object : Callback<CacheResponse> {

            override fun onResponse(
                call: Call<CacheResponse>,
                response: Response<CacheResponse>
            ) {

                // Only when response belongs to http response
                // Example(200,400,403)
                val data: CacheResponse? = response.body()

                if (data != null) {
                    context?.let { it1 ->
                        UserConfig.getInstance(it1)?.saveCachekeyInLocal(data.result)
                    }
                }

                if (response.body()?.status == 0) {
                    loadcategoriesfromWeb()
                }
            }

            // A failed version check leaves the stored key and the categories unchanged.
            override fun onFailure(call: Call<CacheResponse>, t: Throwable) {}
        }

    /**
     * The first block only obtains the database instance and swallows any error; the second reads
     * the stored categories. A non-empty list fills the adaptor, while an empty one falls back to
     * the network. If the read throws, neither happens and the strip stays empty.
     */
    fun loadCategories() {
        Runnable {
            try {
                DatabaseHelper.getDBInstance(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val mainCategoryModels = mainCategoryModule!!.selectAllMainCategoryList(
                    DatabaseHelper.getDBInstance(
                        activity
                    )
                )
                if (mainCategoryModels.size > 0) {
                    categoryAdaptor.categories = mainCategoryModels
                    categoryAdaptor.notifyDataSetChanged()
                } else {
                    loadcategoriesfromWeb()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.run()
    }

    /**
     * Dispatches clicks by view id; ids that do not match are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.searchBtn -> (activity as MainActivity).loadSearchFragment()
            R.id.btnSettings -> {
                (activity as MainActivity).drawerLayout
                    ?.openDrawer(GravityCompat.START)
            }
            R.id.btnLatest -> {
                (activity as MainActivity).loadLatestFragment("latest", "")
            }
            else -> {
            }
        }
    }

    /**
     * Play taps in a header section go to playItem with the section's item list, position and
     * feed; the view holder is not used.
     */
    var itemInterfaceHeader = object : HomeSectionItemAdaptor.ItemInterface {
        override fun listItemClicked(item: Item, section: Feed?) {
        }

        override fun playButtonClicked(
            feedsArray: ArrayList<Item>, position: Int,
            holder: HomeSectionItemAdaptor.musicViewHolder, section: Feed?
        ) {
            playItem(feedsArray, position, section)
        }
    }

    /**
     * Same as the header interface, but attached to the footer adaptor.
     */
    var itemInterfaceFooter = object : HomeSectionItemAdaptor.ItemInterface {
        override fun listItemClicked(item: Item, section: Feed?) {
        }

        override fun playButtonClicked(
            aodioArray: ArrayList<Item>,
            position: Int,
            holder: HomeSectionItemAdaptor.musicViewHolder, section: Feed?
        ) {
            playItem(aodioArray, position, section)
        }
    }

    // region sections api + methods
    fun updateHomeSectionsAndSave(data: ArrayList<HomeSection>?) {
        // Sections whose category is null, or whose position is anything but "header", go to the
        // footer list. A null list clears the stored copy and both lists, which also happens when
        // the network response has no body.
        if (data != null) {
            Constants.saveHomeSecionsInLocal(context, data)
            val headerList = data.filter { it.category?.position == "header" }
            val footerList = data.filter { it.category?.position != "header" }
            homeHeaderSectionAdaptor?.setSections(ArrayList(headerList))
            homeHeaderSectionAdaptor?.notifyDataSetChanged()
            homeFooterSectionAdaptor?.setSections(ArrayList(footerList))
            homeFooterSectionAdaptor?.notifyDataSetChanged()
        } else {
            Constants.removeHomeSectionsFromLocal(context)
            homeHeaderSectionAdaptor?.removeAllSections()
            homeHeaderSectionAdaptor?.notifyDataSetChanged()
            homeFooterSectionAdaptor?.removeAllSections()
            homeFooterSectionAdaptor?.notifyDataSetChanged()
        }
    }

    /**
     * A failed request leaves the sections from onResume in place; only an answer with or without
     * a body changes them.
     */
    var sectionRecievers: Callback<SectionsResponse> = object : Callback<SectionsResponse> {
        override fun onFailure(call: Call<SectionsResponse>, t: Throwable) {
            t.printStackTrace()
            Log.d("RETRO", "failed")
        }

        override fun onResponse(
            call: Call<SectionsResponse>,
            response: Response<SectionsResponse>
        ) {
            val data = response.body()?.result
            updateHomeSectionsAndSave(data)
        }
    }

    // endregion


}
