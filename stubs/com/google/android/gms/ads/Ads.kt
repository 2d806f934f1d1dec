// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt: it lets AdsManager
// run. AdView shows a plain grey box of the banner's height in place of an ad, and loads no ad.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

object MobileAds {
    var initialized = false
        private set

    fun initialize(context: Context) {
        initialized = true
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** A banner as wide as asked (dp), about a sixth of it high, 50 dp at least. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, maxOf(50, width / 6))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var paused = false
        private set
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        minimumHeight = ((adSize?.height ?: 50) * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
        adListener?.onAdLoaded()
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun destroy() {
        adListener = null
    }
}
