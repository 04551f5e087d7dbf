/*
 * Starts the ads SDK, makes ad requests and works out the banner size for the current window.
 */
package info.valtelin.trainlang.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds

/**
 * バナー広告の準備（Google Mobile Ads SDK）。
 */
object AdHelper {

    fun setup(context: Context) {
        MobileAds.initialize(context)
    }

    /**
     * The context is not read: every request is the same default one.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createRequest(context: Context): AdRequest = AdRequest.Builder().build()

    /**
     * The adaptive banner size for the full width of the activity's window.
     */
    fun getAdSize(activity: Activity, context: Context): AdSize {
        // The width in dp is the pixel width divided by the density: 1080 px at density 2.75 gives
        // 392 dp.
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (metrics.widthPixels / metrics.density).toInt())
    }
}
