/*
 * Starts the ad SDK chosen by an integer resource, and for the Yandex provider first activates
 * AppMetrica analytics with location tracking off.
 */
package su.selralia.forestplaces.ads

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.utils.PreferencesTools

class BannerAds(val app: Application) {

    private fun isFirstActivationAsUpdate(): Boolean {
        // True while no start has been counted, which makes AppMetrica handle this first
        // activation as an update.
        return PreferencesTools.getNumberOfStarts(app) < 1
    }

    private fun activateAppMetrica() {
        val config =
            YandexMetricaConfig
                .newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .handleFirstActivationAsUpdate(isFirstActivationAsUpdate())
                .withLocationTracking(false)
                .build()

        // Initializing AppMetrica SDK.
        YandexMetrica.activate(app, config)
    }

    fun initMobileAds() {
        // 1 - Google, 2 - Yandex
        when (GlobalParam(app).getAdProvider()) {
            1 -> GoogleAdBanner().initMobileAds(app)
            2 -> {
                activateAppMetrica()

                YandexAdBanner().initMobileAds(app)
            }
        }
    }
}
