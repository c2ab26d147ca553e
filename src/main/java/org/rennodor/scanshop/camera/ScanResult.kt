/*
 * Holds the detected barcodes and the pixel size of the analysed image.
 */
package org.rennodor.scanshop.camera

import com.google.mlkit.vision.barcode.Barcode

data class ScanResult(val barcodes: List<Barcode>, val imageWidth: Int, val imageHeight: Int)
