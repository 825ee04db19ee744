// Stand-in for the Google Mobile Ads SDK's rewarded ads: every load fails with a no-fill error, so no ad shows and
// no reward is earned. Only a test may make a load fill, by setting `filler` to an ad of its own.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.adsMainHandler

abstract class RewardedAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity, listener: OnUserEarnedRewardListener)

    companion object {
        /** Test seam: asked for an ad on each load. The app never sets it, so every load is a no-fill. */
        var filler: ((adUnitId: String) -> RewardedAd?)? = null

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            adsMainHandler.post {
                val ad = filler?.invoke(adUnitId)
                if (ad != null) callback.onAdLoaded(ad) else callback.onAdFailedToLoad(LoadAdError("No fill."))
            }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
