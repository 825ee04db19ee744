/*
 * Wraps the Google Mobile Ads SDK in a singleton that initializes the SDK once, holds at most one
 * loaded rewarded ad and shows it on request. Each SDK call and state change is routed through
 * runOnMainThread. Callers start with initialize, whose completion callback requests the first
 * load, and dismissing a shown ad requests the next one, so the held ad is refilled after each
 * view. The UI observes four StateFlows for SDK status, loading, readiness and a status message,
 * while per-call lambdas report how a single load or show turned out.
 */
package dev.sydenix.opencodex.core.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages AdMob SDK initialization and rewarded video ads.
 */
object AdMobManager {
    private const val TAG = "AdMobManager"

    // Rewarded video ad unit ID
    const val TEST_REWARDED_VIDEO_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID"

    // Banner ad unit ID
    const val TEST_BANNER_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID"

    /**
     * The one ad ready to show. It is set on a successful load and cleared after dismissal, a
     * failed show or a failed load, so null means nothing can be shown yet.
     */
    private var rewardedAd: RewardedAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the block inline when already on the main looper and posts it otherwise. A call from
     * the main thread therefore takes effect before returning, while one from a background thread
     * takes effect later.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Together with isInitializing, this gates initialize: initializing is claimed by
     * compareAndSet so only one caller proceeds. It is released on completion or on a thrown
     * error, which lets a later call retry.
     */
    private val isInitialized = AtomicBoolean(false)
    private val isInitializing = AtomicBoolean(false)

    private val _isSdkInitialized = MutableStateFlow(false)
    val isSdkInitialized: StateFlow<Boolean> = _isSdkInitialized.asStateFlow()

    private val _isVideoAdLoading = MutableStateFlow(false)
    val isVideoAdLoading: StateFlow<Boolean> = _isVideoAdLoading.asStateFlow()

    private val _isVideoAdReady = MutableStateFlow(false)
    val isVideoAdReady: StateFlow<Boolean> = _isVideoAdReady.asStateFlow()

    private val _adStatusMessage = MutableStateFlow<String?>(null)
    val adStatusMessage: StateFlow<String?> = _adStatusMessage.asStateFlow()

    /**
     * Initializes the Mobile Ads SDK once and preloads a rewarded video ad.
     */
    fun initialize(context: Context) {
        // For example, if two threads call at once, one wins compareAndSet(false, true) and the
        // other gets false and returns. Any call after completion returns on the first check.
        if (isInitialized.get() || !isInitializing.compareAndSet(false, true)) return

        // Keeps the long-lived singleton from holding an Activity, falling back to the given
        // context when no application context exists.
        val appContext = context.applicationContext ?: context
        runOnMainThread {
            try {
                MobileAds.initialize(appContext) { status ->
                    Log.d(TAG, "AdMob SDK Initialized: $status")
                    isInitialized.set(true)
                    isInitializing.set(false)
                    _isSdkInitialized.value = true
                    // Preloads an ad so one is likely ready by the time the user asks.
                    loadRewardedAd(appContext)
                }
            } catch (t: Throwable) {
                isInitializing.set(false)
                Log.e(TAG, "AdMob initialization error", t)
                _adStatusMessage.value = "Ads unavailable on this device"
            }
        }
    }

    /**
     * Loads a rewarded video ad unless one is already loading.
     */
    fun loadRewardedAd(
        context: Context,
        adUnitId: String = TEST_REWARDED_VIDEO_AD_UNIT_ID,
        onLoaded: (() -> Unit)? = null,
        onFailed: ((String) -> Unit)? = null
    ) {
        val appContext = context.applicationContext ?: context
        runOnMainThread {
            // The check and the set below run in the same main-thread block, so two requests
            // cannot both start a load. A request made while loading returns without ever calling
            // its onLoaded or onFailed.
            if (_isVideoAdLoading.value) return@runOnMainThread

            _isVideoAdLoading.value = true
            _adStatusMessage.value = "Loading sponsor video..."

            try {
                val adRequest = AdRequest.Builder().build()
                RewardedAd.load(appContext, adUnitId, adRequest, object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        // Replaces any ad held before.
                        rewardedAd = ad
                        _isVideoAdLoading.value = false
                        _isVideoAdReady.value = true
                        _adStatusMessage.value = "Video ad ready to watch!"
                        Log.d(TAG, "Rewarded video ad loaded successfully.")
                        onLoaded?.invoke()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        rewardedAd = null
                        _isVideoAdLoading.value = false
                        _isVideoAdReady.value = false
                        _adStatusMessage.value = "Ad unavailable: ${loadAdError.message}"
                        Log.w(TAG, "Rewarded video ad failed to load: ${loadAdError.message}")
                        onFailed?.invoke(loadAdError.message)
                    }
                })
            } catch (t: Throwable) {
                // Resets the same state as onAdFailedToLoad so the loading flag cannot stay true
                // and block every later load.
                rewardedAd = null
                _isVideoAdLoading.value = false
                _isVideoAdReady.value = false
                val err = t.message ?: "Failed to load rewarded video"
                _adStatusMessage.value = "Ad unavailable: $err"
                Log.e(TAG, "RewardedAd.load threw exception", t)
                onFailed?.invoke(err)
            }
        }
    }

    /**
     * Shows the loaded rewarded ad, or starts loading one if none is ready.
     */
    fun showRewardedAd(
        activity: Activity,
        adUnitId: String = TEST_REWARDED_VIDEO_AD_UNIT_ID,
        onUserEarnedReward: () -> Unit,
        onAdDismissed: () -> Unit = {},
        onAdFailedToShow: (String) -> Unit = {}
    ) {
        val appContext = activity.applicationContext ?: activity
        runOnMainThread {
            val ad = rewardedAd
            // With no ad held, the caller gets a failure and a load is requested, which is skipped
            // if one is already running.
            if (ad == null) {
                onAdFailedToShow("Video ad is still loading, please try again in a few seconds...")
                loadRewardedAd(appContext, adUnitId)
                return@runOnMainThread
            }

            // Set before show so that dismissal and show-failure events reach this callback.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // A shown ad is discarded, and the next load is requested before onAdDismissed
                    // runs.
                    rewardedAd = null
                    _isVideoAdReady.value = false
                    Log.d(TAG, "Video ad dismissed.")
                    loadRewardedAd(appContext, adUnitId)
                    onAdDismissed()
                }

                // Unlike dismissal, this does not request a new load; the next showRewardedAd call
                // finds a null ad and requests one.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    rewardedAd = null
                    _isVideoAdReady.value = false
                    Log.e(TAG, "Video ad failed to show: ${adError.message}")
                    onAdFailedToShow(adError.message)
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "Video ad showed full screen.")
                }
            }

            try {
                // Reward and dismissal arrive through separate callbacks, so onAdDismissed alone
                // does not mean a reward was earned; grant rewards only in onUserEarnedReward.
                ad.show(activity) { rewardItem: RewardItem ->
                    Log.d(TAG, "User earned reward: ${rewardItem.amount} ${rewardItem.type}")
                    onUserEarnedReward()
                }
            } catch (t: Throwable) {
                // Clears the ad just as the show-failure callback does, so the same ad is not
                // tried again.
                rewardedAd = null
                _isVideoAdReady.value = false
                Log.e(TAG, "Failed to display rewarded video ad", t)
                onAdFailedToShow(t.message ?: "Unable to open video ad")
            }
        }
    }
}
