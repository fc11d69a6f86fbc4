package com.telnodex.models

/**
 * The pre-roll ad of a post: its video URL, the seconds before it may be skipped, and its title.
 */
class ItemAd(val adUrl: String?, val skipSeconds: String?, val adTitle: String?)
