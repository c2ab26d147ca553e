/*
 * Maps ML Kit barcode bounding boxes from image coordinates into this view's coordinates and
 * returns the first barcode whose mapped box lies fully inside a scanning area layout. Scale
 * factors are worked out again on every call from the view size and the image size, with image
 * width and height swapped in portrait. The latest barcodes, scales and scanning area are kept in
 * fields.
 */
package org.rennodor.scanshop.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.google.mlkit.vision.barcode.Barcode

/**
 * This view is used to detect "barcode in area": detects whether a barcode found by Google's ML Kit analysis
 * is visible in a certain area of the overlay.
 */
class BarcodeOverlay @JvmOverloads constructor(
    context: Context
    , attrs: AttributeSet? = null
    , defStyleAttr: Int = -1
) : View(context, attrs, defStyleAttr) {

    private var barcodes: List<Barcode> = listOf()
    private var scaleX = 1f
    private var scaleY = 1f

    private var scanningArea: LinearLayout? = null

    private fun isPortrait() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun toViewRect(barcodeRect: Rect) =
        RectF(
            scaleWidth(barcodeRect.left.toFloat()),
            scaleHeight(barcodeRect.top.toFloat()),
            scaleWidth(barcodeRect.right.toFloat()),
            scaleHeight(barcodeRect.bottom.toFloat())
        )

    private fun scaleWidth(width: Float) = scaleX * width
    private fun scaleHeight(height: Float) = scaleY * height

    fun findBarcodeInArea(scanResult: ScanResult, scanningArea: LinearLayout): Barcode? {
        this.scanningArea = scanningArea
        // Example: in portrait, a 1080x1920 view and a 1280x720 image give scaleX 1080/720 = 1.5
        // and scaleY 1920/1280 = 1.5.
        if (isPortrait()) {
            scaleX = width.toFloat() / scanResult.imageHeight
            scaleY = height.toFloat() / scanResult.imageWidth
        } else {
            scaleX = width.toFloat() / scanResult.imageWidth
            scaleY = height.toFloat() / scanResult.imageHeight
        }
        barcodes = scanResult.barcodes
        for (barcode in barcodes) {
            // Barcodes without a bounding box are skipped.
            val boundingBox = barcode.boundingBox ?: continue
            val rect: RectF = toViewRect(boundingBox)
            // Check if the rectangle of the barcode is contained within the scanningArea
            if (rect.left >= scanningArea.left &&
                rect.top >= scanningArea.top &&
                rect.right <= scanningArea.right &&
                rect.bottom <= scanningArea.bottom) {
                // The first match in ML Kit's list order wins; an empty list or no match gives
                // null.
                return barcode
            }
        }
        return null
    }
}
