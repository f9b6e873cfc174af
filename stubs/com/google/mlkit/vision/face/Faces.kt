// Stand-in for ML Kit Face Detection (not served here): only the members that Recognizer calls.
// There is no face model on this machine, so the detector finds no face.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceLandmark(val position: PointF) {
    companion object {
        const val MOUTH_BOTTOM = 0
        const val LEFT_CHEEK = 1
        const val LEFT_EAR = 2
        const val LEFT_EYE = 3
        const val MOUTH_LEFT = 4
        const val NOSE_BASE = 5
        const val RIGHT_CHEEK = 6
        const val RIGHT_EAR = 7
        const val RIGHT_EYE = 8
        const val MOUTH_RIGHT = 9
    }
}

class Face(val boundingBox: Rect, private val landmarks: Map<Int, FaceLandmark>) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks[type]
}

// The stand-in detector finds no face whatever the options, so they hold nothing.
class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 1
    }
}

class FaceDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
    override fun close() {}
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
