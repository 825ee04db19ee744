// Stand-in for the Google Mobile Ads SDK (play-services-ads), which the registry doesn't serve: only the members
// that AdMobManager calls. Compiled with the app. Initialisation completes; no ad is served (see RewardedAd).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

internal val adsMainHandler by lazy { Handler(Looper.getMainLooper()) }

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        adsMainHandler.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class InitializationStatus {
    override fun toString() = "InitializationStatus(ready)"
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}
