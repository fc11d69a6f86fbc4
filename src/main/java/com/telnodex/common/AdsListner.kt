/*
 * Callback for ad views; SkipAdsButtons calls onCloseTapped only once closing is allowed.
 */
package com.telnodex.common

interface AdsListner {
    fun onAdTapped()
    fun onCloseTapped()
}
