/*
 * Shows a skip button for an ad. It is inactive with a countdown until the skip time has almost
 * passed, then becomes active and lets a tap reach the listener. The caller runs setupData first
 * with the skip duration and listener, then calls skipSecondsInterval repeatedly with elapsed
 * playback milliseconds. allowClose is the shared state that links the countdown to click
 * handling.
 */
package com.telnodex.common

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.telnodex.R

class SkipAdsButtons @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Receives onCloseTapped; stays null until setupData runs, and taps before then do nothing.
     */
    private var adsListner: AdsListner? = null
    /**
     * Written by skipSecondsInterval; onClick forwards taps only while it is true.
     */
    var allowClose = false
    /**
     * Whole seconds that must pass before closing; setupData truncates, so 4.9 becomes 4.
     */
    var skipSeconds = 0

    // The layout must be inflated before the child views below are looked up
    init {
        inflate(context, R.layout.skip_ads_buttons, this)
    }

    /**
     * Assigning findViewById to a non-null type makes construction throw if the inflated layout
     * lacks any of these ids.
     */
    private val btnClose: RelativeLayout = findViewById(R.id.btnClose)
    private val text_counter: TextView = findViewById(R.id.text_counter)
    private val buttonTxt: TextView = findViewById(R.id.buttonTxt)
    private val skipButtonIcon: ImageView = findViewById(R.id.skipButtonIcon)

    init {
        btnClose.setOnClickListener(this)
    }

    fun skipSecondsInterval(currentTimeInMillis: Double) {
        // The time is in milliseconds. With skipSeconds 5, at 2500
        // the remaining time is 2.5 and the counter shows "2". At 4000 the remaining time is 1.0,
        // which enables closing.
        val remainingSeconds = skipSeconds - (currentTimeInMillis / 1000)
        if (remainingSeconds > 1) {
            btnClose.setBackgroundResource(R.drawable.skip_button_inactive)
            buttonTxt.setTextColor(ContextCompat.getColor(context, R.color.white))
            ImageViewCompat.setImageTintList(skipButtonIcon, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)))
            text_counter.text = remainingSeconds.toInt().toString()

            // Turn on TextView
            text_counter.visibility = TextView.VISIBLE
            allowClose = false
        } else {
            btnClose.background = ContextCompat.getDrawable(context, R.drawable.skip_button_active)
            buttonTxt.setTextColor(ContextCompat.getColor(context, R.color.black))
            ImageViewCompat.setImageTintList(skipButtonIcon, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))
            text_counter.visibility = TextView.GONE
            // The counter keeps updating while hidden and goes negative once the skip time has
            // passed.
            text_counter.text = remainingSeconds.toInt().toString()
            allowClose = true
        }
    }

    /**
     * Resets the button to its starting state. A skip time of 1 second or less makes it active at
     * once, since the remaining time is never above 1.
     */
    fun setupData(seconds: Double, delegate: AdsListner) {
        this.skipSeconds = seconds.toInt()
        this.adsListner = delegate
        skipSecondsInterval(0.0)
    }

    /**
     * Taps during the countdown are dropped, and onAdTapped is not called from here.
     */
    override fun onClick(v: View?) {
        if ((v?.id == R.id.btnClose) && (allowClose)) {
            this.adsListner?.onCloseTapped()
        }
    }

}
