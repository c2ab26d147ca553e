/*
 * Extracts zip archives from a file or a stream into a directory, checking each entry's canonical
 * path first. Both functions walk the entries in order, create directories as needed and copy
 * entry bytes through one reused buffer. They stop at the first failure and leave earlier files in
 * place. The Boolean result is true only if every entry was written.
 */
package form.ncore.runtime

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

// Guards against entries escaping the target directory (zip slip).
private fun isInsideDirectory(file: File, directory: File): Boolean {
    val filePath = file.canonicalPath
    val directoryPath = directory.canonicalPath
    // Appending the separator keeps a sibling such as /data/out2 from passing as inside /data/out.
    return filePath == directoryPath || filePath.startsWith(directoryPath + File.separator)
}

fun unzip(zipFile: File, targetDirectory: File, bufferSize: Int = 1024 * 1024): Boolean {
    // The FileInputStream is opened before the try, so a missing or unreadable zip throws instead
    // of returning false.
    val zi = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
    var error = false
    try {
        var count = 0
        val buffer = ByteArray(bufferSize)

        while (true) {
            // A null entry means the archive is exhausted.
            val ze = zi.nextEntry ?: break

            val file = File(targetDirectory, ze.name)

            logDebug("Extract file ${ze.name} -> ${file.canonicalPath}")

            // Directory entries are created themselves, while file entries need their parent, e.g.
            // a/b.txt needs a.
            val dir = if (ze.isDirectory) file else file.parentFile
            if (!isInsideDirectory(file, targetDirectory)) {
                error = true
                break
            }

            if (!dir.isDirectory && !dir.mkdirs()) {
                error = true
                break
            }

            if (ze.isDirectory) {
                continue
            }

            val fileOutputStream = FileOutputStream(file)
            try {
                // The lambda stores the read count and yields it, and read returns -1 at the end
                // of the current entry, not the end of the archive.
                while ({ count = zi.read(buffer); count }() != -1) {
                    fileOutputStream.write(buffer, 0, count)
                }
            } catch (e: Exception) {
                error = true
                break
            } finally {
                fileOutputStream.close()
            }
        }
    } catch (e: Throwable) {
        logError("unzip failed", e)
        error = true
    } finally {
        try {
            zi.close()
        } catch (e: Throwable) {
            logDebug("closing zip input stream failed")
        }
    }
    return !error
}

/**
 * Same steps as unzip but without logging, and closing the ZipInputStream also closes the caller's
 * stream.
 */
fun unzipStream(zipIS: InputStream, targetDirectory: File, bufferSize: Int = 1024 * 1024): Boolean {
    val zi = ZipInputStream(BufferedInputStream(zipIS))
    var error = false

    try {
        var count = 0
        val buffer = ByteArray(bufferSize)

        while (true) {
            val ze = zi.nextEntry ?: break

            val file = File(targetDirectory, ze.name)
            val dir = if (ze.isDirectory) file else file.parentFile
            if (!isInsideDirectory(file, targetDirectory)) {
                error = true
                break
            }

            if (!dir.isDirectory && !dir.mkdirs()) {
                error = true
                break
            }

            if (ze.isDirectory) {
                continue
            }

            val fileOutputStream = FileOutputStream(file)
            try {
                while ({ count = zi.read(buffer); count }() != -1) {
                    fileOutputStream.write(buffer, 0, count)
                }
            } catch (e: Exception) {
                error = true
                break
            } finally {
                fileOutputStream.close()
            }
        }
    } catch (e: Throwable) {
        error = true
    } finally {
        try {
            zi.close()
        } catch (e: Throwable) {

        }
    }

    return !error
}
