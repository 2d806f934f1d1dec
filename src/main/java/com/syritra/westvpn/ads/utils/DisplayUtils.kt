/*
 * Converts the display's width from pixels to dp by dividing by its density and truncating.
 */
package com.syritra.westvpn.ads.utils

import android.content.Context

internal object DisplayUtils {
    /**
     * The screen width in dp.
     */
    fun getScreenWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return (metrics.widthPixels / metrics.density).toInt()
    }
}
