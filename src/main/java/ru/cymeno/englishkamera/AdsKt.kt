package ru.cymeno.englishkamera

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
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

import kotlin.math.roundToInt

// Баннер Яндекса во всю ширину; в превью — заглушка 320x50.
@Composable
fun AdBanner(modifier: Modifier = Modifier.fillMaxWidth()) {
    // В превью рисуем заглушку вместо нативного баннера.
    if (LocalInspectionMode.current) {
        // With the noads property set to 1, the preview draws nothing at all.
        if (System.getProperty("noads") == "1") return
        Box(
            modifier = modifier.height(50.dp).background(Color(0x22000000)),
            contentAlignment = Alignment.Center,
        ) { Text("баннер 320×50", color = Color.Gray) }
        return
    }
    // Баннер уничтожается при выходе из композиции.
    val ref = remember { mutableStateOf<BannerAdView?>(null) }
    // Keyed on Unit, so this runs once per composition entry. It destroys the banner only if the
    // factory stored it.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { try { ref.value?.destroy() } catch (_: Throwable) {} }
    }
    AndroidView(
        factory = { c ->
            val holder = FrameLayout(c)
            try {
                val b = BannerAdView(c)
                val m = c.resources.displayMetrics
                // The sticky size takes the width in dp. For example, 1080 px at density 2.625
                // gives 411.4, which rounds to 411.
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
                b.loadAd(AdRequest.Builder(Ads.BANNER_ID).build())
                // This is set only after a successful load request, so the dispose step never
                // touches a half-built banner.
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
