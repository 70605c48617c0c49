/*
 * STAND-IN for androidx.camera.effects.OverlayEffect: camera-effects is not served from Maven
 * Central. Only what CameraActivity calls is here. It is a CameraEffect that a UseCaseGroup takes,
 * but the GL overlay renderer is not rebuilt: its surface processor declines every surface and tells
 * the error listener, so CameraActivity's no-watermark video fallback takes over.
 */
package androidx.camera.effects

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer
import java.util.concurrent.Executor

/** One frame to draw on: the overlay canvas, the visible crop and the rotation to undo. */
class Frame(val overlayCanvas: Canvas, val cropRect: Rect, val rotationDegrees: Int)

class OverlayEffect(targets: Int, queueDepth: Int, handler: Handler, errorListener: Consumer<Throwable>) :
    CameraEffect(targets, Executor { handler.post(it) }, Declining(errorListener), errorListener) {

    var onDrawListener: ((Frame) -> Boolean)? = null
        private set

    fun setOnDrawListener(listener: (Frame) -> Boolean) { onDrawListener = listener }

    /** Nothing to release: no renderer is made here. */
    fun close() {}

    private class Declining(val onError: Consumer<Throwable>) : SurfaceProcessor {
        override fun onInputSurface(request: SurfaceRequest) {
            request.willNotProvideSurface()
            onError.accept(UnsupportedOperationException("overlay rendering is not available"))
        }
        override fun onOutputSurface(output: SurfaceOutput) = output.close()
    }
}
