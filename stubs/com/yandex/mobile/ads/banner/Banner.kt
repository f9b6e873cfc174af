// Stand-in for the Yandex Mobile Ads SDK's banner (not served by any registry): the view stays
// empty and every load reports no fill to its listener.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(err: AdRequestError)
    fun onAdClicked()
    fun onImpression(d: ImpressionData?)
}

class BannerAdSize private constructor(val width: Int) {
    companion object {
        fun sticky(context: Context, width: Int) = BannerAdSize(width)
    }
}

class BannerAdView(context: Context) : FrameLayout(context) {
    private var size: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null

    fun setAdSize(size: BannerAdSize) { this.size = size }
    fun setBannerAdEventListener(listener: BannerAdEventListener?) { this.listener = listener }
    fun loadAd(request: AdRequest) { listener?.onAdFailedToLoad(YandexAds.noFill(request)) }
    fun destroy() { listener = null; removeAllViews() }
}
