package com.telnodex.models

/**
 * A playback speed offered by the player screen: id is the rate, text its label.
 */
class Speed(val id: Float, val text: String)
