/*
 * Common contract that each ad provider's banner class implements.
 */
package su.selralia.forestplaces.ads

import android.app.Application

interface IAdBanner {
    fun initMobileAds(app: Application)
    fun showAdView()
    fun getAdChance(numberOfStarts: Int): Boolean
    fun hide()
}
