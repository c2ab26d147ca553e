/*
 * Adapts a DecoratedBarcodeView from the journeyapps ZXing library to the CameraHandler interface.
 * setup must run first: it finds the view in the activity layout, hides the viewfinder and status
 * overlays, installs a decoder factory limited to the requested formats and starts continuous
 * decoding with this object as the callback. Each decoded result arrives in barcodeResult, which
 * grabs the current preview frame from a TextureView found by reflection and turns the result
 * points into a rectangle normalized to that frame's size. The packaged result then goes to the
 * callback given to setBarcodeCallback, while start, stop and setTorch have no effect until setup
 * has assigned the view.
 */
package org.rennodor.scanshop.camera

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.view.TextureView
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.DecodeHintType
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.Decoder
import com.journeyapps.barcodescanner.DecoderResultPointCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import form.ncore.runtime.logException
import form.ncore.runtime.logMessage

import org.rennodor.scanshop.my.R

class ZxingCameraHandler : CameraHandler, BarcodeCallback {
    private var decoratedBarcodeView : DecoratedBarcodeView? = null
    private var decoder : Decoder? = null
    private var resultCallback: ((CameraHandler.BarcodeResult) -> Unit)? = null
    private var activity: AppCompatActivity? = null

    /**
     * Found lazily on the first capture and cached, so the reflective search runs at most once
     * after it succeeds.
     */
    private var previewTextureView : TextureView? = null

    /**
     * Returns a copy of the frame the preview is showing, or null when there is no view, no
     * TextureView field, or no frame to copy; a failed lookup is retried on the next call.
     */
    private fun captureBitmap() : Bitmap? {
        if (previewTextureView == null) {
            previewTextureView = decoratedBarcodeView?.barcodeView?.let { findTextureView(it) }
        }
        return previewTextureView?.bitmap
    }

    /**
     * Scans only the fields declared directly on CameraPreview, not its superclasses, and reads
     * the first one whose type is exactly TextureView from the given instance.
     */
    private fun findTextureView(cameraPreview: CameraPreview) : TextureView? {
        return try {
            CameraPreview::class.java.declaredFields.forEach { field ->
                if (field.type == TextureView::class.java) {
                    field.isAccessible = true
                    // This return sits inside the forEach lambda but leaves findTextureView
                    // itself, so later matching fields are never examined.
                    return try {
                        field.get(cameraPreview) as TextureView?
                    } catch (ex: IllegalAccessException) {
                        ex.printStackTrace()
                        null
                    }
                }
            }
            null
        } catch (ex: Exception){
            logException("failed to retrieve TextureView", ex)
            null
        }
    }

    // computes rect with coordinates relative <0.0, 1.0> to size given in width and height
    private fun normalizedPointsRect(result: com.journeyapps.barcodescanner.BarcodeResult, width: Int, height: Int, includePreviewRectOffset: Boolean): RectF {
        val resultPoints = result.resultPoints
        // With no framing rect the empty Rect gives zero offsets, so the points are used
        // unshifted.
        val framingRect = decoratedBarcodeView?.barcodeView?.previewFramingRect ?: Rect()
        val xOffset = if (includePreviewRectOffset) framingRect.left else 0
        val yOffset = if (includePreviewRectOffset) framingRect.top else 0
        val xCoordinates = resultPoints.map { resultPoint -> (resultPoint.x + xOffset) }
        val yCoordinates = resultPoints.map { resultPoint -> (resultPoint.y + yOffset) }

        // A result with no points yields all-zero bounds.
        val minX = xCoordinates.minOrNull() ?: 0f
        val minY = yCoordinates.minOrNull() ?: 0f
        val maxX = xCoordinates.maxOrNull() ?: 0f
        val maxY = yCoordinates.maxOrNull() ?: 0f

        val normalizedRect = RectF()
        // For points (100,50) and (300,150), a framing rect at left 20, top 10 and a 640x480
        // bitmap, x runs 120..320 and y 60..160, giving left 0.1875, right 0.5, top 0.125, bottom
        // about 0.333; a zero size leaves the rect empty and avoids dividing by zero.
        if (width != 0 && height != 0) {
            normalizedRect.left = minX / width.toFloat()
            normalizedRect.right = maxX / width.toFloat()
            normalizedRect.top = minY / height.toFloat()
            normalizedRect.bottom = maxY / height.toFloat()
        }
        return normalizedRect
    }

    // BarcodeCallback ====================
    override fun barcodeResult(result: com.journeyapps.barcodescanner.BarcodeResult?) {
        if (result != null) {
            val rawResult = result.text
            val barcodeFormat = result.barcodeFormat
            val barcodeType = CommonBarcodeType.fromFormat(barcodeFormat)

            val bitmap = captureBitmap()
            // Points are shifted by the framing rect origin before dividing by the captured
            // frame's size; without a bitmap both sizes are 0 and the rect stays empty.
            val normalizedRect = normalizedPointsRect(result, bitmap?.width ?: 0, bitmap?.height ?: 0, true)
            val barcodeResult = CameraHandler.BarcodeResult(rawResult, barcodeType, normalizedRect, bitmap)
            // Results that arrive before a callback is set are dropped.
            resultCallback?.invoke(barcodeResult)
        } else {
            logMessage("received barcode result callback, but result null")
        }
    }

    /**
     * Candidate points seen during decoding are ignored; only complete results reach the callback.
     */
    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
    }

    // CameraHandler ==================
    override fun start() {
        decoratedBarcodeView?.resume()
    }

    override fun stop() {
        decoratedBarcodeView?.pause()
    }

    override fun setTorch(shouldOn: Boolean) {
        try {
            // changeCameraParameters hands over the current parameters and applies the object the
            // lambda returns, so the same instance is returned after the flash mode is changed;
            // any Throwable is discarded and setTorch never throws.
            decoratedBarcodeView?.barcodeView?.changeCameraParameters { parameters ->
                parameters.flashMode = if (shouldOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                parameters
            }
        } catch (ex: Throwable) {
        }
    }

    override fun setBarcodeCallback(callback: (CameraHandler.BarcodeResult) -> Unit) {
        resultCallback = callback
    }

    fun setup(activity: AppCompatActivity, barcodeTypes: Array<CommonBarcodeType>, fragmentContainerView: View?, onPermissionDenied: ((Any?) -> Unit)?): Boolean {
        this.activity = activity

        try {
            // The cast throws if the layout has no such view or it is another type; the catch
            // below then makes setup return false.
            decoratedBarcodeView = activity.findViewById<View>(R.id.camera_zxing_scanner) as DecoratedBarcodeView
            decoratedBarcodeView?.visibility = View.VISIBLE
            decoratedBarcodeView?.viewFinder?.visibility = View.GONE
            decoratedBarcodeView?.statusView?.visibility = View.GONE

            // The factory decodes only the ZXing formats mapped from the requested types.
            val zxingBarTypes = barcodeTypes.map { it.format }
            val decoderFactory = DefaultDecoderFactory(zxingBarTypes)
            decoratedBarcodeView?.barcodeView?.decoderFactory = decoderFactory
            // Continuous mode calls barcodeResult for every decoded frame, not just the first.
            decoratedBarcodeView?.decodeContinuous(this)

            val hints = HashMap<DecodeHintType, Any>()
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, DecoderResultPointCallback())

            decoder = decoderFactory.createDecoder(hints)

            // Returns false instead of throwing when any step fails.
            return true
        } catch (ex: Exception) {
            logException("Zxing camera setup failed", ex)
            return false
        }
    }
}
