/*
 * Reads app-wide integer settings from resources: the free stored-places limit and the numeric
 * code of the ad provider.
 */
package su.selralia.forestplaces

import android.content.Context

class GlobalParam(val context: Context) {
    /** Ограничение на количество хранимых бесплатно объектов **/
    fun getFreePlacesLimit(): Int {
        return context.resources.getInteger(R.integer.stored_places_limit)
    }

    fun getAdProvider(): Int {
        return context.resources.getInteger(R.integer.ad_provider)
    }
}
