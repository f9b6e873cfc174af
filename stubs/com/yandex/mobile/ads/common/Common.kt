// Stand-in for the Yandex Mobile Ads SDK (not served by any registry): only the members that
// Ads.kt calls. There is no ad network here: initialization completes, every ad load
// reports a failure (no fill) to its listener, and no ad is ever shown.
package com.yandex.mobile.ads.common

import android.content.Context

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String) {
    companion object { const val CODE_NO_FILL = 4 }
}

class AdError(val description: String)

class ImpressionData

object YandexAds {
    /** Completes at once: there is nothing to set up without an ad network. */
    fun initialize(context: Context, onInitialized: () -> Unit) = onInitialized()

    internal fun noFill(request: AdRequest) = AdRequestError(AdRequestError.CODE_NO_FILL, "no fill for ${request.adUnitId}")
}
