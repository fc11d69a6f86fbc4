/*
 * Presents a bottom sheet dialog whose sheet is stretched to the parent's full height, holding a
 * ViewPager2 whose internal scroller has nested scrolling and overscroll turned off.
 * onCreateDialog builds the dialog and installs a show listener that expands the sheet. onStart
 * fetches the same sheet, sets an automatic peek height, requests the collapsed state, and
 * registers a callback that dismisses the fragment once the sheet is hidden. The dismiss button
 * goes through the shared click listener, and onPause pauses the shared video player and releases
 * the activity's orientation lock.
 */
package com.telnodex.fragments

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.MainActivity

/**
 * Bottom sheet holding a pager. The sheet-opened flag in Constants is set when the dialog is built
 * and on each resume, and cleared in onPause.
 */
class FullScreenShow : BottomSheetDialogFragment() {

    // the content

    private var viewPager: ViewPager2? = null

    // the Bottom Sheet Behavior
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme).apply {
            Constants.setBottomSheetOpened(true)

        }

        // The sheet view is looked up through the Material design_bottom_sheet id; if it is absent
        // nothing is resized or expanded.
        dialog.setOnShowListener { it ->
            val bottomSheet: View? = (it as BottomSheetDialog).findViewById(R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behaviour = BottomSheetBehavior.from(it)
                // Height is set to MATCH_PARENT before expanding so the expanded state fills the
                // parent rather than wrapping content.
                setupFullHeight(it)
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }

        return dialog
    }

    /**
     * Reassigning the same params through setLayoutParams requests a new layout; only changing the
     * height field would not.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheet.setLayoutParams(layoutParams)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.test_layout, container, false)
        val pager = view.findViewById<ViewPager2>(R.id.view_pager)
        view.findViewById<View>(R.id.btnDismiss).setOnClickListener(onClicks)
        // View.setNestedScrollingEnabled exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pager.setNestedScrollingEnabled(false);
        }

        val recyclerView = getRecyclerView(pager)
        if (recyclerView != null) {
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        }
        return view



    }

    /**
     * ViewPager2 keeps its pages in an internal RecyclerView as its first child; the safe cast
     * yields null if that child is anything else.
     */
    private fun getRecyclerView(pager: ViewPager2): RecyclerView? = pager.getChildAt(0) as? RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
    }

    private lateinit var bottomSheet: ViewGroup
    override fun onStart() {
        super.onStart()



        // Get the bottomsheet view
         bottomSheet = dialog!!.findViewById<View>(R.id.design_bottom_sheet) as ViewGroup

        // Initialize the BottomSheetBehavior
         bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // onStart requests the collapsed state while the show listener requests the expanded one.
        bottomSheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the hidden state is handled: dragging the sheet away dismisses the fragment
                // so no empty dialog is left behind.
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }
    private fun setStatusBarTransparent(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            activity.window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Dispatches on the clicked view's id; ids other than btnDismiss are ignored.
     */
    var onClicks = View.OnClickListener { v ->
        when (v?.id) {
            R.id.btnDismiss -> {
                dismiss()
            }


        }

    }


    override fun onResume() {
        super.onResume()
        Constants.setBottomSheetOpened(true)
    }

    /**
     * The cast assumes the host context is MainActivity and throws otherwise; setting
     * SCREEN_ORIENTATION_UNSPECIFIED lets the activity's orientation follow the system again.
     */
    override fun onPause() {
        Constants.videoPlayer?.pause()
        Constants.setBottomSheetOpened(false)
        (context as MainActivity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onPause()
    }


}
