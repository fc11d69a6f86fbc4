/*
 * Provides view layout helpers, unit conversion, number interpolation, time formatting and
 * header-carrying Glide image loading. Each layout helper reads the view's layout params as
 * MarginLayoutParams and edits fields only when that cast works. It then assigns the params back
 * so the view lays itself out again. Overloads with fewer arguments forward to the four-margin
 * forms and fill the missing sides with the same value or 0.
 */
package com.telnodex.common

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.telnodex.Constants.Constants

/** Sets margin for this view for different layout from source View **/
fun ImageView.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    // A safe cast gives null instead of throwing when the parent's params carry no margins.
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.setMargins(left, top, right, bottom)
    }
    // Only fields were changed, so the params are set again to make the view request a new layout.
    layoutParams = params
}
fun ImageView.setRotationPercentage(rotationPercentage: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    // Scales the current laid-out size and swaps the axes. For example, 400 wide by 200 high at 50
    // gives width 100 and height 200. Before layout, both sizes are 0.
    val height: Double = (height.toDouble()*(rotationPercentage.toDouble() / 100))
    val width = (width.toDouble()*(rotationPercentage.toDouble() / 100))
    if (params != null) {
        params.width = height.toInt()
    }
    if (params != null) {
        params.height = width.toInt()
    }
    layoutParams = params
}
fun ImageView.setHeight( height: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.height = height
    }
    layoutParams = params
}

fun ImageView.setWidth( width: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.width = width
    }
    layoutParams = params
}

fun ImageView.setWidthHeight( width: Int, height: Int) {
    Log.d("DIMEN", "$width---$height")
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.width = width
    }
    if (params != null) {
        params.height = height
    }
    layoutParams = params
}
fun RelativeLayout.setBottomMargin( margins: Int) {
    Log.d("DIMEN", "${width}---$height")
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.bottomMargin = margins
    }
    layoutParams = params
}

fun ImageView.setMargins(margins: Int) {
    setMargins(margins, margins, margins, margins)
}

fun ImageView.setMargins(left: Int, top: Int) {
    setMargins(left, top, 0, 0)
}

/** Sets margin for this view for different layout from source View **/
fun RelativeLayout.setMargins(left: Int, top: Int, right: Int, bottom: Int,width: Int?) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.setMargins(left, top, right, bottom)
    }
    if (width != null) {
        if (params != null) {
            params.width = width
        }
    }
    layoutParams = params
}

fun RelativeLayout.setMargins(margins: Int) {
    setMargins(margins, margins, margins, margins, null)
}

fun RelativeLayout.setMargins(left: Int, top: Int) {
    setMargins(left, top, 0, 0, null)
}

/**
 * Sets the left margin and width and resets the other three margins to 0.
 */
fun RelativeLayout.setLeftMargin(left: Int,width: Int) {
    setMargins(left, 0, 0, 0,width)
}

/** Sets margin for this view for different layout from source View **/
fun ImageButton.setMargins(left: Int, top: Int, right: Int, bottom: Int,width: Int?) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.setMargins(left, top, right, bottom)
    }
    if (width != null) {
        if (params != null) {
            params.width = width
        }
    }
    layoutParams = params
}

fun ImageButton.setMargins(margins: Int) {
    // Resolves to the four-int ImageView extension, because ImageButton is an ImageView, so width
    // is left as it is.
    setMargins(margins, margins, margins, margins)
}

fun ImageButton.setMargins(left: Int, top: Int) {
    setMargins(left, top, 0, 0)
}
fun ImageButton.setLeftMargin(left: Int, width: Int) {
    setMargins(left, 0, 0, 0,width)
}

/**
 * Convenience extension method to convert dp to pixels.
 */
fun Float.dpToPx(): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics
    ).toInt()



/**
 * Linearly interpolates between min and max and truncates toward zero. For example, percent 25
 * with min 100 and max 0 gives 0 + 75/100*100 = 75. Percent 0 gives min and percent 100 gives max
 * in both branches.
 */
fun getValueBasedOnPercent(percent: Double, min: Double, max: Double): Int {
    return if (min > max) (max + (100-percent)/100*(min - max)).toInt() else (min + percent/100*(max - min)).toInt()
}

/**
 * Minutes are not padded and can exceed 59, so 125 gives "2:05" and 3725 gives "62:05".
 */
fun formatSecondsToTime(seconds: Long): String {
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return String.format("%d:%02d", minutes, remainingSeconds)
}

/**
 * Any URL containing "youtube" is skipped and the view is left unchanged. Other URLs are fetched
 * with the agent header and decoded near 200x200. A new load into the view cancels the one before
 * it. onResourceCleared is empty, so the last bitmap stays shown.
 */
fun ImageView.loadImageWithHeaders(url: String) {
    if (url.contains("youtube")) {
        return
    }
    val glideUrl: GlideUrl = GlideUrl(
        url,
        LazyHeaders.Builder()
            .addHeader("user-agent", Constants.agent)
            .build()
    )
    Glide.with(this.context)
        .asBitmap()
        .load(glideUrl)
        .override(200, 200) // Resize image here
        .into(object : CustomViewTarget<ImageView, Bitmap>(this) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                setImageBitmap(resource)
            }

            override fun onResourceCleared(placeholder: Drawable?) {
            }

            // Failures are ignored, so the view keeps whatever it showed before.
            override fun onLoadFailed(errorDrawable: Drawable?) {
            }
        })
}

/**
 * Both parts are padded to two digits, so 65 gives "01:05". Minutes above 99 print with more
 * digits.
 */
fun Int.secondsToMinutesSeconds(): String {
    val minutes = this / 60
    val seconds = this % 60
    return String.format("%02d:%02d", minutes, seconds)
}

/**
 * Keeps the existing left, top and right margins and replaces only the bottom one.
 */
fun NestedScrollView.setBottomMargin(margin: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
    if (params != null) {
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin)
    }
    layoutParams = params
}

/** Call forms of the two extensions above; the JVM names keep them apart from the extensions. */
@JvmName("dpToPxOf")
fun dpToPx(dp: Float): Int = dp.dpToPx()

@JvmName("loadImageWithHeadersInto")
fun loadImageWithHeaders(view: ImageView, url: String) = view.loadImageWithHeaders(url)
