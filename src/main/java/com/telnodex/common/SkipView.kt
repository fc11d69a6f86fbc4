/*
 * Shows an ad overlay with a title, a tappable subtitle, a progress bar with elapsed and total
 * time labels, and a SkipAdsButtons child. A caller first passes the skip value, the texts and a
 * listener to setupData. It then feeds playback positions to setupProgressAndTimer or
 * skipSecondsInterval, and both forward the position to SkipAdsButtons. A tap on the subtitle
 * reaches onClick and goes to the listener stored by setupData, so taps made before setupData do
 * nothing.
 */
package com.telnodex.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.telnodex.R

class SkipView : RelativeLayout, View.OnClickListener {
    /**
     * The shorter constructors chain to the three-argument one, so the init blocks and property
     * initializers below run once whichever constructor is used.
     */
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Stays null until setupData stores the listener, and onClick skips the call while it is null.
     */
    private var adDelegate : AdsListner? = null
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this inflation
     * must stay above the findViewById fields or they would find no views.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.skip_view, this, true)
    }
    private val adHeadingTextView: TextView = findViewById(R.id.adHeading)
    private val bottomTextView : TextView = findViewById(R.id.bottomText)
    private val curDurationTextView : TextView = findViewById(R.id.text_cur_duration)
    private val videoProgressBar : ProgressBar = findViewById(R.id.videoProgress)
    private val durationTextView : TextView = findViewById(R.id.text_duration)

    private val skipAdsButtons : SkipAdsButtons = findViewById(R.id.skipButtons)

    init{
        // The subtitle is the only view registered to this listener, and onClick still checks its
        // id before acting.
        bottomTextView?.setOnClickListener(this)
    }


    fun setupData(seconds: Double,title:String,subTitle:String, delegate: AdsListner) {
        // Blank texts or the literal "null" hide the corresponding label
        if (subTitle.trim().lowercase() == "null" || subTitle.trim().count() == 0) {
            bottomTextView.visibility = View.GONE
        } else {
            bottomTextView.visibility = View.VISIBLE
        }
        if (title.trim().lowercase() == "null" || title.trim().count() == 0) {
            adHeadingTextView.visibility = View.GONE
        } else {
            adHeadingTextView.visibility = View.VISIBLE
        }
        bottomTextView.setText(subTitle)
        adHeadingTextView.setText(title)
        // The seconds value and the listener go straight to SkipAdsButtons, and the listener is
        // also kept here for subtitle taps.
        skipAdsButtons.setupData(seconds, delegate)
        adDelegate = delegate


    }

    fun skipSecondsInterval(currentTimeInMillis: Double) {
        skipAdsButtons.skipSecondsInterval(currentTimeInMillis)
    }

    /**
     * Both values are milliseconds: 15000 of 60000 gives 25% and the labels for 15 and 60
     * seconds.
     */
    fun setupProgressAndTimer(position: Int,total:Int) {
        val percentage = (position.toDouble()/ total.toDouble() )*100
        videoProgressBar.progress = percentage.toInt()
        // Integer division drops the remainder before formatting, so 15999 ms is shown as 15
        // seconds.
        durationTextView.text = (total/1000).secondsToMinutesSeconds()
        curDurationTextView.text = (position/1000).secondsToMinutesSeconds()
        // Forwards the raw millisecond position, the same unit skipSecondsInterval passes on.
        skipAdsButtons.skipSecondsInterval(position.toDouble())
    }

    override fun onClick(v: View?) {
        if(v?.id == R.id.bottomText){
            adDelegate?.onAdTapped()
        }
    }
}
