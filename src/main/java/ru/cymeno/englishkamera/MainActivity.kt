package ru.cymeno.englishkamera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    /** Распознавание снимков и кадры живой камеры текущего экрана (их берут и тесты). */
    internal var photos: PhotoRecognition? = null
    internal var live: LiveFrames? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        Ads.init(this)
        setContent { App() }
    }
}
