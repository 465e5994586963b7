/*
 * Google banner variant in which every method except getAdChance has an empty body.
 */
package su.selralia.forestplaces.ads

import android.app.Activity
import android.app.Application

class GoogleAdBanner(val activity: Activity? = null, val adViewIdStr: String = "") :
    IAdBanner {

    override fun initMobileAds(app: Application) {}

    override fun showAdView() {}

    override fun getAdChance(numberOfStarts: Int): Boolean {
        // With 12 starts this returns false, and with 13 it returns true.
        return numberOfStarts > 12
    }

    override fun hide() {}
}
