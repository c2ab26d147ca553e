@file:JvmName("BarcodeUtilsKt")

package org.rennodor.scanshop.util

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import org.rennodor.scanshop.my.R

fun AppCompatActivity.showBarcodeImage(
	barcodeImageView: ImageView,
	cashCode: String,
	onComplete: (Bitmap) -> Unit
) {
	barcodeImageView.post {
		Thread {
			try {
				val width = barcodeImageView.width
				val height = barcodeImageView.height
				val barcodeBitmap: Bitmap = if (cashCode.length != 13) {
					BarcodeUtils.code128Bitmap(cashCode, width, height)
				} else {
					BarcodeUtils.ean13Bitmap(cashCode, width, height)
				}
				onComplete(barcodeBitmap)
				runOnUiThread {
					barcodeImageView.setImageBitmap(barcodeBitmap)
					hideWaitingIndicator()
				}
			} catch (e: Exception) {
				Log.e("NC", "failed to show the payment barcode", e)
				runOnUiThread {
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
