// Stand-in for ML Kit's ObjectDetectorOptions: only the members that Recognizer calls.
package com.google.mlkit.vision.objects.defaults

// The stand-in detector finds every region whatever the mode, so the options hold nothing.
class ObjectDetectorOptions private constructor() {
    class Builder {
        fun setDetectorMode(mode: Int) = this
        fun enableMultipleObjects() = this
        fun build() = ObjectDetectorOptions()
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
