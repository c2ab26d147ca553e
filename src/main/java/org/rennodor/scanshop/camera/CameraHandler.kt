package org.rennodor.scanshop.camera

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * Interface for camera scanner instances implementations such as MLKit or ZXing,
 * so that each implementation defines its own start, stop, torch control and
 * result processing.
 */
interface CameraHandler {

    fun start()
    fun stop()
    fun setTorch(enable: Boolean)
    fun setBarcodeCallback(callback:((CameraHandler.BarcodeResult) -> Unit))
    /**
     * cameraFrame is nullable, so consumers must handle a result that comes without a frame.
     */
    data class BarcodeResult (val barcode: String, val type: CommonBarcodeType, val boundingBox: RectF, val cameraFrame: Bitmap?)

}
