/*
 * Renders text as black-and-white bitmaps in the Code 128, EAN-13 or QR Code formats using ZXing
 * writers, and adds an activity extension that shows such a code in an ImageView. Each renderer
 * encodes the text to a BitMatrix and then copies it pixel by pixel into an ARGB_8888 bitmap, with
 * set modules drawn black and all others white. showBarcodeImage reads the view's size inside
 * post, encodes on a worker thread, hands the bitmap to its callback and then updates the view on
 * the UI thread. If any of this fails, it offers a retry dialog that reruns the whole sequence.
 */
package org.rennodor.scanshop.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.EAN13Writer
import com.google.zxing.qrcode.QRCodeWriter
import form.ncore.runtime.NCStoreRegion
import java.util.EnumMap
import org.rennodor.scanshop.my.R

object BarcodeUtils {
	private const val TAG = "BarcodeUtils"

	private const val QR_SIZE = 500

	@Throws(
		WriterException::class
	)
	/**
	 * The bitmap takes the requested size, and every coordinate is read back from the matrix, so
	 * width and height must be positive. A margin of 0 lets the bars fill the full width, and
	 * encoding failures propagate to the caller.
	 */
	fun code128Bitmap(data: String, width: Int, height: Int): Bitmap {
		val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
		hints[EncodeHintType.MARGIN] = 0
		val matrix = Code128Writer().encode(data, BarcodeFormat.CODE_128, width, height, hints)
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		for (x in 0 until width) {
		for (y in 0 until height) {

			bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
		}}
		return bitmap
	}

	@Throws(
		WriterException::class
	)
	/**
	 * Follows the same path as code128Bitmap, but the data must be a digit string that the EAN-13
	 * writer accepts.
	 */
	fun ean13Bitmap(data: String, width: Int, height: Int): Bitmap {
		val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
		hints[EncodeHintType.MARGIN] = 0
		val matrix = EAN13Writer().encode(data, BarcodeFormat.EAN_13, width, height, hints)
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		for (x in 0 until width) {
			for (y in 0 until height) {
				bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
			}}
		return bitmap
	}

	@Throws(
		WriterException::class
	)
	/**
	 * Always draws a 500×500 image. UTF-8 lets non-ASCII text encode, and a margin of 2 modules
	 * leaves a quiet zone around the symbol.
	 */
	fun qrBitmap(data: String): Bitmap {
		Log.d(TAG, "starting to write QR code")
		val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
		hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
		hints[EncodeHintType.MARGIN] = 2
		val matrix = QRCodeWriter().encode(
			data,
			BarcodeFormat.QR_CODE,
			QR_SIZE,
			QR_SIZE,
			hints
		)
		val bitmap = Bitmap.createBitmap(
			QR_SIZE,
			QR_SIZE,
			Bitmap.Config.ARGB_8888
		)
		for (y in 0 until QR_SIZE) {
		for (x in 0 until QR_SIZE) {
			bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
		}}
		Log.d(TAG, "QR code write finished")
		return bitmap
	}

	@Throws(
		WriterException::class
	)
	/**
	 * Builds the query text through StringUtils.buildTokenQuery and renders it with qrBitmap.
	 */
	fun qrBitmapFromParts(token: String, url: String, region: NCStoreRegion, currency: String): Bitmap {
		return qrBitmap(StringUtils.buildTokenQuery(token, url, region, currency))
	}
}

fun AppCompatActivity.showBarcodeImage(
	barcodeImageView: ImageView,
	cashCode: String,
	onComplete: (Bitmap) -> Unit
) {
	// The work is posted so that it runs after layout, once the view's width and height are set.
	barcodeImageView.post {
		Thread {
			try {
				val width = barcodeImageView.width
				val height = barcodeImageView.height
				// Input of exactly 13 characters is drawn as EAN-13 and any other length as Code
				// 128. For example, "4006381333931" goes to EAN-13, and a 10-character code goes
				// to Code 128.
				val barcodeBitmap: Bitmap = if (cashCode.length != 13) {
					BarcodeUtils.code128Bitmap(cashCode, width, height)
				} else {
					BarcodeUtils.ean13Bitmap(cashCode, width, height)
				}
				// The callback runs on the worker thread before the image is set.
				onComplete(barcodeBitmap)
				runOnUiThread {
					barcodeImageView.setImageBitmap(barcodeBitmap)
					hideWaitingIndicator()
				}
			} catch (e: Exception) {
				Log.e("NC", "failed to show the payment barcode", e)
				runOnUiThread {
					// The retry button calls showBarcodeImage again with the same arguments,
					// starting a new post and thread.
					showDialogWithResAndText(
						R.string.showing_cashcode_failed,
						buttonClick = {
							showBarcodeImage(
								barcodeImageView,
								cashCode,
								onComplete,
							)
						},
						buttonTextResId = R.string.retry
					)
				}
			}
		}.start()
	}
}
