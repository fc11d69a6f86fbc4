/*
 * A ViewPager whose height follows its tallest child instead of the height spec given by its
 * parent.
 */
package com.telnodex.controls

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class DynamicHeightViewPager : ViewPager {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context):this(context, null)
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Size the pager to its tallest child, measured without a height constraint
        var height = 0
        val count = childCount
        (0 until count).forEach {
            val child = getChildAt(it)
            // An UNSPECIFIED spec with size 0 lets each child report its natural height, so
            // children of 120 and 300 px give 300.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > height) height = h
        }

        var heightSpec = heightMeasureSpec
        // With no children, or with every child at zero height, the parent's original height spec
        // is kept.
        if (height != 0) heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)

        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
