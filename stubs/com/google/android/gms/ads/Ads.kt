// Stand-in for the Google Mobile Ads SDK, not served here: no ad server, banners load empty at once.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdSize {
    fun getHeightInPixels(context: Context): Int {
        val metrics = context.resources.displayMetrics
        val screenDp = metrics.heightPixels / metrics.density
        return Math.round((if (screenDp <= 400) 32 else if (screenDp <= 720) 50 else 90) * metrics.density)
    }

    companion object {
        val SMART_BANNER = AdSize()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    /**
     * Calls onAdLoaded at once, unlike the SDK, which loads over the network and reports later.
     */
    fun loadAd(request: AdRequest) = adListener?.onAdLoaded()
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) { isLoaded = true }

    fun show() { isLoaded = false }
}
