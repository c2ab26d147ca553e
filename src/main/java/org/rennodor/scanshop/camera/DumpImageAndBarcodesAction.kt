/*
 * Saves one camera frame and the barcodes found in it to shared storage under Pictures/testing, as
 * a PNG of the image plus a text file with one line per barcode. Both entries are created through
 * the owning handler's activity content resolver and share the same millisecond timestamp as base
 * name. Each is marked pending while written and then released. If the handler has no activity or
 * an insert returns null, that file is skipped without error.
 */
package org.rennodor.scanshop.camera

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.Image
import android.provider.MediaStore
import com.google.mlkit.vision.barcode.Barcode
import java.io.OutputStreamWriter
import java.util.Date

internal class DumpImageAndBarcodesAction(private val handler: MLKitCameraHandler) : (Image, List<Barcode>) -> Unit {
    override fun invoke(image: Image, barcodes: List<Barcode>) {

        val ts = Date().time.toString()

        val picData = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$ts.png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/testing")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // Pending keeps the entry hidden from other apps until the write finishes and the flag
            // is reset to 0 below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val picUri = handler.activity?.contentResolver?.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                picData)
        picUri?.let { uri ->
            handler.activity?.contentResolver?.openOutputStream(uri)?.use {
                val bitmap = image.toBitmap()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }

            // Cleared first so the update changes only the pending flag and not the name, path or
            // type.
            picData.clear()
            picData.put(MediaStore.Images.Media.IS_PENDING, 0)
            handler.activity?.contentResolver?.update(uri, picData, null, null)
        }

        val metaData = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$ts.txt")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/testing")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val metaDataUri = handler.activity?.contentResolver?.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                metaData)
        metaDataUri?.let { uri ->
            handler.activity?.contentResolver?.openOutputStream(uri)?.use {
                val outputStreamWriter = OutputStreamWriter(it)
                outputStreamWriter.use { writer ->
                    barcodes.forEach { barcode ->
                        writer.append("${barcode.displayValue} ${barcode.boundingBox} [${barcode.cornerPoints?.joinToString(",")}]")
                        writer.append('\n')
                    }
                }
            }

            metaData.clear()
            metaData.put(MediaStore.Images.Media.IS_PENDING, 0)
            handler.activity?.contentResolver?.update(uri, metaData, null, null)
        }
    }
}
