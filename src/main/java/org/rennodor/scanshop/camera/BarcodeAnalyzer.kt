/*
 * Passes CameraX frames to an ML Kit barcode scanner set up for the requested formats, then hands
 * the results to BarcodeOverlay, which picks a barcode inside the scanning area; that barcode goes
 * to onBarCodeDetected. An AtomicBoolean allows one frame in processing at a time and drops the
 * others. A top-level extension also turns a YUV Image into a Bitmap by way of NV21 and JPEG.
 */
package org.rennodor.scanshop.camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.widget.LinearLayout

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google's ML Kit Vision API analyzer to detect barcodes
 */
class BarcodeAnalyzer(
    val onBarCodeDetected: (Barcode) -> Unit,
    barcodeTypes: Array<CommonBarcodeType>,
    val barcodeOverlay: BarcodeOverlay,
    private val scanningArea: LinearLayout
) : ImageAnalysis.Analyzer {

    /**
     * All requested barcode types are merged into one format bitmask, which the scanner options
     * require.
     */
    private val formats = CommonBarcodeType.combineFlags(barcodeTypes)
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(formats)
        .build()
    private val scanner = BarcodeScanning.getClient(options)
    /**
     * True while a frame is inside ML Kit; frames that arrive meanwhile are closed without being
     * scanned.
     */
    private var analyzing = AtomicBoolean(false)

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // getAndSet(true) tests and claims the flag in one atomic step, so two frames cannot start
        // processing together.
        if (mediaImage != null && !analyzing.getAndSet(true)) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            // Processing is asynchronous, and the proxy stays open until it completes because the
            // InputImage wraps the proxy's media image.
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    barcodeOverlay.findBarcodeInArea(
                        ScanResult(
                            barcodes,
                            image.width,
                            image.height
                        ), scanningArea
                    )?.let(onBarCodeDetected)
                }
                .addOnFailureListener {}
                .addOnCompleteListener {
                    // Closing the proxy lets CameraX deliver the next frame, and the flag is
                    // cleared only here, after success or failure, so exactly one scan is ever in
                    // flight; skipping either step would stall analysis.
                    imageProxy.close()
                    analyzing.set(false)
                }
        } else {
            // Frames with no image, or frames that arrive while busy, must still be closed, or
            // CameraX stops delivering new ones.
            imageProxy.close()
        }
    }

}

fun Image.toBitmap(): Bitmap {
    val yBuffer = planes[0].buffer
    val uBuffer = planes[1].buffer
    val vBuffer = planes[2].buffer

    val ySize = yBuffer.remaining()
    val uSize = uBuffer.remaining()
    val vSize = vBuffer.remaining()

    val nv21 = ByteArray(ySize + uSize + vSize)
    yBuffer.get(nv21, 0, ySize)
    // NV21 stores V before U, so the V plane is copied ahead of the U plane after the Y bytes.
    vBuffer.get(nv21, ySize, vSize)
    uBuffer.get(nv21, ySize + vSize, uSize)

    val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
    val out = ByteArrayOutputStream()
    // The whole frame is compressed to JPEG at quality 50 and then decoded back into a Bitmap.
    yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)

    val imageBytes = out.toByteArray()
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
}
