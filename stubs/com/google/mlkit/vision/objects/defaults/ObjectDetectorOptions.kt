// Stand-in for ML Kit's ObjectDetectorOptions: only the members that Recognizer calls.
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor(val detectorMode: Int, val multipleObjects: Boolean) {
    class Builder {
        private var mode = SINGLE_IMAGE_MODE
        private var multiple = false
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun enableMultipleObjects() = apply { multiple = true }
        fun build() = ObjectDetectorOptions(mode, multiple)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
