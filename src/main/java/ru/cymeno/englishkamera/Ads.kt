package ru.cymeno.englishkamera

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

// Реклама Яндекса: баннер и межстраничная вставка.
object Ads {
    const val BANNER_ID = "R-M-XXXXXXXX-1"
    const val INTER_ID = "R-M-XXXXXXXX-2"
    private const val TAG = "EnglishKameraAds"
    private const val MIN_RECOGNITIONS = 3         // минимум распознаваний до показа вставки
    private const val MIN_GAP_MS = 3 * 60_000L     // не чаще 3 минут

    private var loader: InterstitialAdLoader? = null
    private var inter: InterstitialAd? = null
    private var loading = false
    private val h = Handler(Looper.getMainLooper())
    @Volatile var ready = false
        private set

    // Счётчик распознаваний; вставка показывается не раньше MIN_RECOGNITIONS.
    var recognitions = 0

    private var lastShown = 0L
    private var showing = false

    fun init(a: Activity) {
        try {
            loader = InterstitialAdLoader(a.applicationContext)
            // The SDK callback sets ready and starts the first load. Until then every loadInter
            // call returns early.
            YandexAds.initialize(a.applicationContext) { ready = true; loadInter() }
        } catch (t: Throwable) { Log.w(TAG, "init", t) }
    }

    private fun loadInter() {
        try {
            // Only one load at a time and only one cached ad. A second call while loading or while
            // an ad is waiting does nothing.
            if (!ready || inter != null || loading) return
            val l = loader ?: return
            loading = true
            l.loadAd(AdRequest.Builder(INTER_ID).build(), object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) { loading = false; inter = ad; fails = 0 }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    loading = false
                    // Retries after 20, 40, 60, 80 and 100 seconds. After the fifth failure the
                    // retries stop until maybeInterstitial calls loadInter again, and a successful
                    // load resets the count.
                    fails++
                    if (fails <= 5) h.postDelayed({ loadInter() }, 20_000L * fails)
                }
            })
        } catch (t: Throwable) { loading = false; Log.w(TAG, "loadInter", t) }
    }

    private var fails = 0

    /** Показывает вставку, если она загружена, распознаваний не меньше MIN_RECOGNITIONS
     *  и с прошлого показа прошло не меньше MIN_GAP_MS; после неё (или сразу) вызывает then. */
    fun maybeInterstitial(a: Activity?, then: () -> Unit) {
        try {
            val ad = inter
            val now = System.currentTimeMillis()
            val ok = a != null && ad != null && !showing &&
                     recognitions >= MIN_RECOGNITIONS && (now - lastShown) >= MIN_GAP_MS
            // Even when no ad is shown, this starts a load so one is ready for next time. then
            // runs at once.
            if (!ok) { loadInter(); then(); return }
            // The ad is cleared before show so it is never shown twice, and the next load can
            // start during the show.
            inter = null
            showing = true
            var done = false                      // защита от двойного вызова колбэка рекламы
            // end can be reached from both dismiss and failed-to-show, but then runs only once.
            // The gap is counted from when the ad closes.
            fun end() { if (!done) { done = true; showing = false; lastShown = System.currentTimeMillis(); try { ad!!.setAdEventListener(null) } catch (_: Throwable) {}; then(); loadInter() } }
            ad!!.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdDismissed() { end() }
                override fun onAdFailedToShow(adError: AdError) { end() }
                override fun onAdShown() {}
                override fun onAdClicked() {}
                override fun onAdImpression(impressionData: ImpressionData?) {}
            })
            ad.show(a!!)
        } catch (t: Throwable) {
            Log.w(TAG, "show", t)
            // On an exception then still runs, and lastShown stays unchanged.
            showing = false
            then()
        }
    }
}
