/*
 * Drives a Yandex banner placed in an activity's layout. The constructor finds the view by its id
 * name, assigns the block id and sizes the banner either as a percentage of screen height or as a
 * fixed dp height. initMobileAds starts the SDK, showAdView then either loads an ad or hides the
 * view, and the listener it attaches shows the banner once an ad arrives. Every view access goes
 * through a nullable reference, so without an activity these calls do nothing.
 */
package su.selralia.forestplaces.ads

import android.app.Activity
import android.app.Application
import android.view.View
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import su.selralia.forestplaces.BuildConfig
import su.selralia.forestplaces.R
import su.selralia.forestplaces.utils.PreferencesTools
import timber.log.Timber

class YandexAdBanner(
    val activity: Activity? = null,
    adViewIdStr: String = "",
    private val blockId: String = "",
    private val adHeightPercent: Int = 20,
    private val adHeightDp: Int = 300
) : IAdBanner {
    private var mBannerAdView: BannerAdView? = null

    init {
        debugMessage("YandexAdBanner")
        // This is null only when no activity is given, and then no view is looked up and
        // mBannerAdView stays null.
        val adViewId = activity?.resources?.getIdentifier(adViewIdStr, "id", activity.packageName)
        if (adViewId != null) {
            mBannerAdView = activity?.findViewById<BannerAdView>(adViewId)
            mBannerAdView?.setAdUnitId(blockId)
            // A positive percent takes precedence, and only zero or a negative percent falls back
            // to the fixed dp height.
            if (adHeightPercent > 0)
                mBannerAdView?.setAdSize(getAdSizeByPercent(adHeightPercent))
            else
                mBannerAdView?.setAdSize(getAdSizeByDp(adHeightDp))
        }
    }

    override fun initMobileAds(app: Application) {
        MobileAds.initialize(app.applicationContext) {
            Timber.d("YandexMobileAds: SDK initialized")
            // Setting whether to use the location consent,
            // if your app passes the location on its own and not through the SDK.
            MobileAds.setLocationConsent(false)
        }
    }

    override fun showAdView() {
        // Without an activity the orientation counts as not portrait, so no ad is loaded.
        val isPortrait = activity?.resources?.getBoolean(R.bool.isPortrait) ?: false
        debugMessage("showAdView")
        // An ad loads only in portrait and when the start count beats the random draw, and
        // otherwise the view is hidden.
        if (isPortrait && getAdChance(PreferencesTools.getNumberOfStarts(activity))) {
            // Creating a loading request for BannerAdView.
            val adRequest = AdRequest.Builder().build()

            mBannerAdView?.loadAd(adRequest)
            debugMessage("YandexMobileAds: loadAd(adRequest) ")
        } else {
            mBannerAdView?.visibility = View.GONE
            debugMessage("showAdView View.GONE")
        }

        // Registering to receive events from BannerAdView
        mBannerAdView?.setBannerAdEventListener(object : BannerAdEventListener {
            // The view is made visible only here, after an ad has loaded, while a failed load only
            // logs and leaves the visibility unchanged.
            override fun onAdLoaded() {
                mBannerAdView?.visibility = View.VISIBLE
                debugMessage("YandexMobileAds: onAdLoaded")
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                debugMessage("YandexMobileAds: AdRequestError: $error")
            }

            override fun onAdClicked() {
                debugMessage("YandexMobileAds: onAdClicked")
            }

            override fun onLeftApplication() {
                debugMessage("YandexMobileAds: onLeftApplication")
            }

            override fun onReturnedToApplication() {
                debugMessage("YandexMobileAds: onReturnedToApplication")
            }

            override fun onImpression(impressionData: ImpressionData?) {
                debugMessage("YandexMobileAds: onImpression")
            }
        })
    }

    override fun getAdChance(numberOfStarts: Int): Boolean {
        val adFrequency = 10
        // Because randomValue lies in [0, 10), the chance grows with the start count: 3 starts win
        // when the draw is below 3, which is about 30 percent, 0 starts never win, and 10 or more
        // always win.
        val randomValue = Math.random() * adFrequency //0..10.0
        return numberOfStarts > randomValue
    }

    override fun hide() {
        // With a null banner this comparison is true and the safe call below does nothing.
        if (mBannerAdView?.visibility != View.GONE) {
            mBannerAdView?.visibility = View.GONE
        }
    }

    private fun getAdSizeByPercent(heightPercent: Int): AdSize {
        if (activity != null) {
            // Ad size in dp: full screen width, the given percent of the screen height
            val displayMetrics = activity.resources.displayMetrics
            val adWidthPixels = displayMetrics.widthPixels
            val adWidth = (adWidthPixels / displayMetrics.density).toInt()
            // For example, 1080x2400 pixels at density 3.0 with the default 20 percent give a
            // width of 360 dp and a height of 2400 / 3 * 20 / 100 = 160 dp.
            val adHeight = (displayMetrics.heightPixels / displayMetrics.density * heightPercent / 100).toInt()
            return AdSize.flexibleSize(adWidth, adHeight)
        }
        // Without an activity the fixed 300x300 banner size is returned.
        return AdSize.BANNER_300x300
    }

    private fun getAdSizeByDp(heightDp: Int): AdSize {
        if (activity != null) {
            // Ad size in dp: full screen width, the given height
            val displayMetrics = activity.resources.displayMetrics
            val adWidthPixels = displayMetrics.widthPixels
            val adWidth = (adWidthPixels / displayMetrics.density).toInt()
            return AdSize.flexibleSize(adWidth, heightDp)
        }
        return AdSize.BANNER_300x300
    }

    fun debugMessage(message: String) {
        // Logs only in debug builds.
        if (BuildConfig.DEBUG) {
            Timber.d(message)
        }
    }
}
