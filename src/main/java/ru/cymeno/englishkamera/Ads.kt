/*
 * Shows Yandex ads around the app's recognition flow: a full-screen interstitial and a full-width
 * banner. `init` must run first, because it creates the loader and, from the SDK's initialization
 * callback, marks the SDK ready and preloads one interstitial. `maybeInterstitial` shows that
 * preloaded ad only when a set of conditions all hold, calls its continuation once either way, and
 * then starts loading the next ad. `AdBanner` embeds a sticky banner that is freed when it leaves
 * composition, and draws a grey placeholder in preview instead.
 */
package ru.cymeno.englishkamera

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

import kotlin.math.roundToInt

// Реклама Яндекса: баннер и межстраничная вставка.
object Ads {
    /**
     * Ad unit IDs passed to the request builders; `BANNER_ID` is public because `AdBanner` reads
     * it.
     */
    const val BANNER_ID = "R-M-XXXXXXXX-1"
    const val INTER_ID = "R-M-XXXXXXXX-2"
    private const val TAG = "EnglishKameraAds"
    private const val MIN_RECOGNITIONS = 3         // минимум распознаваний до показа вставки
    /**
     * 3 × 60 000 = 180 000 ms between interstitials.
     */
    private const val MIN_GAP_MS = 3 * 60_000L     // не чаще 3 минут

    /**
     * Stays null until `init`, so `loadInter` does nothing before then.
     */
    private var loader: InterstitialAdLoader? = null
    /**
     * Holds at most one preloaded ad; it is cleared when shown, so each ad is shown once.
     */
    private var inter: InterstitialAd? = null
    /**
     * Keeps a second load from starting while one is still in progress.
     */
    private var loading = false
    /**
     * Main-thread handler used only to schedule delayed load retries.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * Written only by the SDK initialization callback in `init`.
     */
    @Volatile var ready = false
        private set

    // Счётчик распознаваний; вставка показывается не раньше MIN_RECOGNITIONS.
    var recognitions = 0

    /**
     * Starts at 0, so the first show passes the time check: now − 0 ≥ 180 000.
     */
    private var lastShown = 0L
    private var showing = false

    fun init(a: Activity) {
        try {
            loader = InterstitialAdLoader(a.applicationContext)
            // The loader is created before the callback can run, so `loadInter` finds it.
            YandexAds.initialize(a.applicationContext) { ready = true; loadInter() }
        } catch (t: Throwable) { Log.w(TAG, "init", t) }
    }

    private fun loadInter() {
        try {
            // Skips the load if the SDK is not ready, an ad is already waiting, or a load is
            // running.
            if (!ready || inter != null || loading) return
            val l = loader ?: return
            loading = true
            l.loadAd(AdRequest.Builder(INTER_ID).build(), object : InterstitialAdLoadListener {
                // A successful load resets the retry counter, so the next failure waits only 20 s
                // again.
                override fun onAdLoaded(ad: InterstitialAd) { loading = false; inter = ad; fails = 0 }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    loading = false
                    // The retry delay grows linearly: fails = 1 waits 20 s, and fails = 5 waits
                    // 100 s. The sixth failure schedules no retry; after that, loads come only
                    // from calls in `maybeInterstitial`.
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
            // For example, with `recognitions` = 2 the check fails, and no ad is shown.
            val ok = a != null && ad != null && !showing &&
                     recognitions >= MIN_RECOGNITIONS && (now - lastShown) >= MIN_GAP_MS
            // When the ad is skipped, the continuation runs at once and a new load is attempted.
            if (!ok) { loadInter(); then(); return }
            // Clearing `inter` before showing lets `loadInter` fetch a replacement afterwards.
            inter = null
            showing = true
            var done = false                      // защита от двойного вызова колбэка рекламы
            // Both dismiss and show-failure call `end`. It records the show time, detaches the
            // listener, runs `then`, and then preloads the next ad.
            fun end() { if (!done) { done = true; showing = false; lastShown = System.currentTimeMillis(); try { ad!!.setAdEventListener(null) } catch (_: Throwable) {}; then(); loadInter() } }
            ad!!.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdDismissed() { end() }
                override fun onAdFailedToShow(adError: AdError) { end() }
                override fun onAdShown() {}
                override fun onAdClicked() {}
                override fun onAdImpression(impressionData: ImpressionData?) {}
            })
            // `a` and `ad` are non-null here because the check above required both.
            ad.show(a!!)
        } catch (t: Throwable) {
            Log.w(TAG, "show", t)
            showing = false
            then()
        }
    }
}

// Баннер Яндекса во всю ширину; в превью — заглушка 320x50.
@Composable
fun AdBanner(modifier: Modifier = Modifier.fillMaxWidth()) {
    // В превью рисуем заглушку вместо нативного баннера.
    if (LocalInspectionMode.current) {
        // In preview, setting the system property `noads` to "1" draws nothing at all.
        if (System.getProperty("noads") == "1") return
        Box(
            modifier = modifier.height(50.dp).background(Color(0x22000000)),
            contentAlignment = Alignment.Center,
        ) { Text("баннер 320×50", color = Color.Gray) }
        return
    }
    // Баннер уничтожается при выходе из композиции.
    val ref = remember { mutableStateOf<BannerAdView?>(null) }
    // Keyed on `Unit`, so this effect is set up once, and its dispose frees the banner held in
    // `ref`.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { try { ref.value?.destroy() } catch (_: Throwable) {} }
    }
    AndroidView(
        factory = { c ->
            val holder = FrameLayout(c)
            try {
                val b = BannerAdView(c)
                val m = c.resources.displayMetrics
                // Width in dp is pixels ÷ density. For example, 1080 px at density 2.75 gives
                // 392.7, which rounds to 393.
                b.setAdSize(BannerAdSize.sticky(c, (m.widthPixels / m.density).roundToInt()))
                b.setBannerAdEventListener(object : BannerAdEventListener {
                    override fun onAdLoaded() {}
                    override fun onAdFailedToLoad(err: AdRequestError) {}
                    override fun onAdClicked() {}
                    override fun onImpression(d: ImpressionData?) {}
                })
                // На всю ширину контейнера, высота по содержимому.
                holder.addView(b, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                // Loading starts only after the view is attached to its holder.
                b.loadAd(AdRequest.Builder(Ads.BANNER_ID).build())
                // If the SDK throws, `ref` stays null and the holder is returned empty.
                ref.value = b
            } catch (t: Throwable) {
                // при ошибке SDK работаем без баннера
                android.util.Log.w("EnglishKameraAds", "banner", t)
            }
            holder
        },
        modifier = modifier,
    )
}
