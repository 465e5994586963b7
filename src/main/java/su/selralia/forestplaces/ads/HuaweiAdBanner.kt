/*
 * Huawei banner variant with empty initialization, show and hide methods, whose getAdChance allows
 * an ad for any start count, including zero.
 */
package su.selralia.forestplaces.ads

import android.app.Activity
import android.app.Application

class HuaweiAdBanner(
    val activity: Activity? = null,
    private val adViewIdStr: String = "",
    private val blockId: String = ""
) :
    IAdBanner {

    override fun initMobileAds(app: Application) {
    }

    override fun showAdView() {
    }

    override fun getAdChance(numberOfStarts: Int): Boolean {
        return true
    }

    override fun hide() {
    }
}
