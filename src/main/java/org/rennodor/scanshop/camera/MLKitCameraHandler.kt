/*
 * Drives CameraX with ML Kit barcode detection: startScanning binds a preview and an
 * image-analysis use case on the back camera to the activity's lifecycle, and each decoded barcode
 * is reported through the callback set with setBarcodeCallback. Frames are analysed on a
 * single-thread executor created by each startScanning call. The callback field is read at
 * detection time, so it can be set before or after starting. The camera field is only assigned
 * once binding succeeds, so setTorch must follow a successful startScanning. start and stop do
 * nothing, because the camera follows the activity's lifecycle.
 */
package org.rennodor.scanshop.camera

import android.graphics.RectF
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.Barcode
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.rennodor.scanshop.my.R

/**
 * Concrete implementation of the interface with Google's ML Kit Barcode reading
 */
class MLKitCameraHandler : CameraHandler {

    private val tag = "MLKitCameraHandler"
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Kept reachable inside the module so the frame dump action can use its content resolver.
     */
    internal var activity: AppCompatActivity? = null
    private lateinit var camera: Camera
    private var callback: ((CameraHandler.BarcodeResult) -> Unit)? = null

    override fun start() {
        // no-op
    }

    override fun setBarcodeCallback(callback: (CameraHandler.BarcodeResult) -> Unit) {
        this.callback = callback
    }

    override fun setTorch(on: Boolean) {
        val ctrl = camera.cameraControl
        ctrl.enableTorch(on)
    }

    override fun stop() {
        // no-op
    }

    fun startScanning(
            activity: AppCompatActivity,
            barcodeTypes: Array<CommonBarcodeType>,
            view: View?,
            onError: ((Any) -> Unit)? // TODO: change Any to result type
    ): Boolean {
        this.activity = activity
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Any exception from binding, including a failed provider future or a missing view,
        // becomes false so the caller can fall back.
        return try {
            startCamera(activity, barcodeTypes)
            true
        } catch (exc: Exception) {
            false
        }
    }

    private fun startCamera(activity: AppCompatActivity, barcodeTypes: Array<CommonBarcodeType>) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)

        // bound right away: get() waits for the provider, so that a failure reaches startScanning and its fallback
        bindUseCases(cameraProviderFuture, activity, this, barcodeTypes)
    }

    private fun bindUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
                             activity: AppCompatActivity,
                             handler: MLKitCameraHandler,
                             barcodeTypes: Array<CommonBarcodeType>) {

        val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

        val preview = Preview.Builder().build()
        val previewView = activity.findViewById<View>(R.id.camera_preview_camerax) as PreviewView
        // Only INVISIBLE is switched; a view set to GONE stays hidden.
        if (previewView.visibility == View.INVISIBLE) {
            previewView.visibility = View.VISIBLE
            // TODO find out how to do this in onStart() in bindUseCases and remove from here
        }

        val metrics = DisplayMetrics().also { activity.windowManager.defaultDisplay.getRealMetrics(it) }
        val screenAspectRatio = handler.chooseAspectRatio(metrics.widthPixels, metrics.heightPixels)

        preview.setSurfaceProvider(previewView.surfaceProvider)

        val llScanningArea = activity.findViewById<View>(R.id.ll_scanning_area) as LinearLayout
        val barcodeOverlay = activity.findViewById<View>(R.id.barcode_overlay) as BarcodeOverlay
        // Keep-only-latest drops frames that arrive while the analyzer is still busy, so slow
        // analysis never builds a queue.
        val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetAspectRatio(screenAspectRatio)
                .build()

        imageAnalyzer.setAnalyzer(
                handler.cameraExecutor,
                BarcodeAnalyzer({ barcode: Barcode ->
                        val barcodeType = CommonBarcodeType.fromFlagValue(barcode.format)
                        // Barcodes without a raw value are dropped, and a format outside the six
                        // known types makes fromFlagValue throw here on the executor thread.
                        barcode.rawValue?.let { callback?.invoke(CameraHandler.BarcodeResult(it, barcodeType, RectF(barcode.boundingBox), null)) }
                },
                        barcodeTypes,
                        barcodeOverlay,
                        llScanningArea
                )
        )

        // Select back camera as a default
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll()

            // Bind use cases to camera
            handler.camera = cameraProvider.bindToLifecycle(
                    activity, cameraSelector, preview, imageAnalyzer)

        } catch (exc: Exception) {
            Log.e(tag, "Use case binding failed", exc)
            // Rethrown after logging so that startScanning returns false.
            throw exc
        }
    }

    /**
     * Picks whichever CameraX ratio is nearer the screen's long-to-short side ratio, with ties
     * going to 4:3; e.g. 1080×2340 gives 2.17, which is 0.39 from 16:9 but 0.83 from 4:3, so 16:9
     * is chosen.
     */
    private fun chooseAspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }

    companion object {
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }
}
