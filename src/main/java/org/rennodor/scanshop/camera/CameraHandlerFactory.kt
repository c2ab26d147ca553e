/*
 * Collects a result callback, barcode types, target view and error callback through chained
 * setters, then build() creates and sets up a CameraHandler. build needs the types, the callback
 * and a camera feature, and the strategy decides whether it tries ML Kit only, ZXing only, or ML
 * Kit with ZXing as fallback. The chosen handler gets the result callback before it is returned,
 * and any failure returns null.
 */
package org.rennodor.scanshop.camera

import android.content.pm.PackageManager
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import form.ncore.runtime.logError

/**
 * Instantiates the camera scanner handlers
 */
class CameraHandlerFactory(private var activity: AppCompatActivity) {

    private var callback: ((CameraHandler.BarcodeResult) -> Unit)? = null
    private var barcodeTypes: Array<CommonBarcodeType>? = null
    private var targetView: View? = null
    private var errorCallback: ((Any?) -> Unit)? = null
    /**
     * Defaults to AUTO, which tries ML Kit first and falls back to ZXing.
     */
    private var strategy: SetupStrategy = SetupStrategy.AUTO

    private fun hasCamera(): Boolean = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    /**
     * Creates a camera handler instance based on the given parameters and camera support.
     */
    fun build(): CameraHandler? {

        // setBarcodeTypes and setCallback must be called before build; targetView and
        // errorCallback may stay null and are passed on as null.
        if (barcodeTypes == null || callback == null) {
            logError("barcode types or callback null, cannot create a CameraHandler")
            return null
        }
        // FEATURE_CAMERA refers to the device's back-facing camera.
        if (!hasCamera()) {
            logError("camera not available, cannot create a CameraHandler")
            return null
        }
        var cameraHandler: CameraHandler? = null

        when (strategy) {
            SetupStrategy.AUTO -> {
                cameraHandler = MLKitCameraHandler()
                // The barcodeTypes!! assertion holds because build already returned if the types
                // were null.
                if (!cameraHandler.startScanning(activity, barcodeTypes!!, targetView, errorCallback)) {
                    cameraHandler = ZxingCameraHandler()
                    // Only when both ML Kit and ZXing fail does AUTO give up and return null.
                    if (!cameraHandler.setup(activity, barcodeTypes!!, targetView, errorCallback)) {
                        logError("failed to setup any CameraHandler")
                        return null
                    }
                }
            }
            SetupStrategy.ML_KIT_ONLY -> {
                val mlKitCameraHandler = MLKitCameraHandler()
                if (mlKitCameraHandler.startScanning(activity, barcodeTypes!!, targetView, errorCallback)) {
                    cameraHandler = mlKitCameraHandler
                } else {
                    // On failure this branch calls errorCallback with null, while the ZXING_ONLY
                    // branch only leaves the handler null.
                    errorCallback?.invoke(null)
                }
            }
            SetupStrategy.ZXING_ONLY -> {
                val zxingCameraHandler = ZxingCameraHandler()
                if (zxingCameraHandler.setup(activity, barcodeTypes!!, targetView, errorCallback)) {
                    cameraHandler = zxingCameraHandler
                }
            }
        }
        // Only a handler whose setup succeeded gets the callback, and callback!! holds because of
        // the early null check.
        cameraHandler?.setBarcodeCallback(callback!!)
        return cameraHandler
    }


    /**
     * Each setter returns the factory, so calls can be chained before build.
     */
    fun setCallback(callback: (CameraHandler.BarcodeResult) -> Unit): CameraHandlerFactory {
        this.callback = callback
        return this
    }

    fun setBarcodeTypes(barcodeTypes: Array<CommonBarcodeType>): CameraHandlerFactory {
        this.barcodeTypes = barcodeTypes
        return this
    }

    fun setTargetView(targetView: View): CameraHandlerFactory {
        this.targetView = targetView
        return this
    }

    fun setErrorCallback(callback: (Any?) -> Unit): CameraHandlerFactory {
        this.errorCallback = callback
        return this
    }

    enum class SetupStrategy {
        AUTO,
        ML_KIT_ONLY,
        ZXING_ONLY
    }

}
