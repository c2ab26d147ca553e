/*
 * Translates barcode types between ZXing's BarcodeFormat enum and ML Kit's integer format
 * constants, so the camera code can carry one enum whichever reader is in use. The companion's
 * fromFormat and fromFlagValue convert into the enum, and the format and flagValue properties
 * convert back out. combineFlags builds the ML Kit mask from a list of wanted types.
 */
package org.rennodor.scanshop.camera

import com.google.mlkit.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat

/**
 * Enum used to pass barcode type between the task and the camera handlers
 */

public enum class CommonBarcodeType {
    CODE_128,
    EAN_8,
    EAN_13,
    UPC_A,
    QR_CODE,
    ITF;

    companion object {
        fun fromFormat(type: BarcodeFormat): CommonBarcodeType = when (type) {
            BarcodeFormat.CODE_128 -> CommonBarcodeType.CODE_128
            BarcodeFormat.EAN_8 -> CommonBarcodeType.EAN_8
            BarcodeFormat.EAN_13 -> CommonBarcodeType.EAN_13
            BarcodeFormat.QR_CODE -> CommonBarcodeType.QR_CODE
            BarcodeFormat.UPC_A -> CommonBarcodeType.UPC_A
            BarcodeFormat.ITF -> CommonBarcodeType.ITF
            else -> throw IllegalArgumentException("unknown or unsupported barcode type: $type")
        }

        /**
         * Matches only one exact constant, so a combined mask or any other ML Kit format such as
         * FORMAT_CODE_39 throws IllegalArgumentException.
         */
        fun fromFlagValue(type: Int): CommonBarcodeType = when (type) {
            Barcode.FORMAT_CODE_128 -> CommonBarcodeType.CODE_128
            Barcode.FORMAT_EAN_8 -> CommonBarcodeType.EAN_8
            Barcode.FORMAT_EAN_13 -> CommonBarcodeType.EAN_13
            Barcode.FORMAT_QR_CODE -> CommonBarcodeType.QR_CODE
            Barcode.FORMAT_UPC_A -> CommonBarcodeType.UPC_A
            Barcode.FORMAT_ITF -> CommonBarcodeType.ITF
            else -> throw IllegalArgumentException("unknown or unsupported barcode type: $type")
        }

        /**
         * ORs the single-bit flags into one mask, e.g. EAN_13 (32) and QR_CODE (256) give 288;
         * reduce throws on an empty array, so at least one type is required.
         */
        fun combineFlags(types: Array<CommonBarcodeType>): Int
                = types.map { t -> t.flagValue }.reduce { acc, f -> acc or f }
    }

    /**
     * There is no else branch, so a new enum constant fails to compile until it is mapped here and
     * in format.
     */
    val flagValue: Int
        get() = when (this) {
            CODE_128 -> Barcode.FORMAT_CODE_128
            EAN_8 -> Barcode.FORMAT_EAN_8
            EAN_13 -> Barcode.FORMAT_EAN_13
            QR_CODE -> Barcode.FORMAT_QR_CODE
            UPC_A -> Barcode.FORMAT_UPC_A
            ITF -> Barcode.FORMAT_ITF
        }

    val format: BarcodeFormat
        get() = when (this) {
            CODE_128 -> BarcodeFormat.CODE_128
            EAN_8 -> BarcodeFormat.EAN_8
            EAN_13 -> BarcodeFormat.EAN_13
            QR_CODE -> BarcodeFormat.QR_CODE
            UPC_A -> BarcodeFormat.UPC_A
            ITF -> BarcodeFormat.ITF
        }
}
