/*
 * Screen for one main category. The category arrives as a JSON string argument, is parsed with
 * Gson in onCreate and logged as an analytics event; onCreateView then sets up the header and the
 * sub-category list and requests that category's sub-categories. The fragment is itself the
 * Retrofit callback, so the loader shown before the request is hidden in both onResponse and
 * onFailure. Tapping a sub-category hands it to MainActivity.
 */
package com.telnodex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.SubCategoryAdaptor
import com.telnodex.api.RetrofitClient
import com.telnodex.common.FlurryEvent
import com.telnodex.controls.QWRecyclerView
import com.telnodex.db.FeedsModule
import com.telnodex.models.MainCategory
import com.telnodex.models.SubCategory
import com.telnodex.models.SubCategoryResponse

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bundle key shared by newInstance and onCreate.
 */
private const val ARG_CATEGORY = "category"
class Category : AppFragment() , SubCategoryAdaptor.subCategoryInteractionInterface,
    Callback<SubCategoryResponse> {
    private var category: MainCategory? = null
    private lateinit var subCategoryView: QWRecyclerView
    private val subCategoryAdaptor:SubCategoryAdaptor = SubCategoryAdaptor()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If no category results here, the header gets a null title and onCreateView sends no
            // request.
            category = Gson().fromJson(it.getString(ARG_CATEGORY), MainCategory::class.java)
            FlurryEvent.LogEvent("Category",category?.getName())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_category, container, false)
        val  linearLayoutManager = LinearLayoutManager(activity)

        subCategoryView = v.findViewById(R.id.subCategoryView)
        subCategoryView.layoutManager = linearLayoutManager

        // The two-argument overload shows the close button, which acts as back.
        bindInnerHeader(v,category?.getName())

        // The adaptor gets this fragment for click callbacks and the possibly null category.
        subCategoryAdaptor.init(this,FeedsModule(activity),category)
        subCategoryView.adapter = subCategoryAdaptor
        // Without a category, no loader is shown, no request is sent and the list stays empty.
        category?.let {
            showLoader()
            RetrofitClient.getInstance().getSubCategory(it.getId()).enqueue(this)
        }
        return v
    }


    override fun listItemClicked(category: SubCategory) {
        (activity as MainActivity).SubbCategoryFragment(category)
    }

    override fun onFailure(call: Call<SubCategoryResponse>, t: Throwable) {
        hideLoader()
    }

    override fun onResponse(
        call: Call<SubCategoryResponse>,
        response: Response<SubCategoryResponse>
    ) {
        hideLoader()
        // An unsuccessful response or a null result only hides the loader, leaving the list as it
        // was.
        if(response.body()?.getResult() != null){
            this.subCategoryAdaptor.setCategories(response.body()!!.getResult());
            this.subCategoryAdaptor.notifyDataSetChanged()
        }
    }

    companion object {
       @JvmStatic
        fun newInstance(category: String) =
            Category().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY, category)

                }
            }
    }
}
