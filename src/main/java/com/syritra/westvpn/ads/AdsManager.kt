/*
 * Wraps Google Mobile Ads setup and the banner lifecycle. loadBannerAd appends an AdView to a
 * container. pause, resume and destroy look only at the container's child at index 0, so the
 * banner must be that first child. If that child is not an AdView, for example when the container
 * is empty, each of these calls does nothing.
 */
package com.syritra.westvpn.ads

import android.app.Application
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.syritra.westvpn.ads.utils.ProcessUtils

object AdsManager {
    fun initialize(app: Application) {
        if (ProcessUtils.isMainProcess(app)) {
            //主进程初始化即可
            MobileAds.initialize(app)
        }
    }

    fun loadBannerAd(
        context: Context,
        bannerContainer: ViewGroup,
        adUnitId: String,
        adWidth: Int
    ) {
        val adView = AdView(context)

        // The banner height is picked by the SDK for the current orientation and the given width.
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        adView.adUnitId = adUnitId
        adView.setAdSize(adSize)
        val adRequest = AdRequest.Builder().build()

        adView.adListener = object : AdListener() {}
        // The view is appended, so the later calls can only find it when the container held no
        // other child before.
        bannerContainer.addView(adView)
        adView.loadAd(adRequest)
    }

    fun pauseBannerAd(bannerContainer: ViewGroup) {
        val bannerChild = bannerContainer.getChildAt(0)
        if (bannerChild is AdView) {
            bannerChild.pause()
        }
    }

    fun resumeBannerAd(bannerContainer: ViewGroup) {
        val bannerChild = bannerContainer.getChildAt(0)
        if (bannerChild is AdView) {
            bannerChild.resume()
        }
    }

    fun destroyBannerAd(bannerContainer: ViewGroup) {
        val bannerChild = bannerContainer.getChildAt(0)
        if (bannerChild is AdView) {
            bannerChild.destroy()
            // The view is removed after destroy so that a later load places its banner at index 0
            // again.
            bannerContainer.removeView(bannerChild)
        }
    }
}
