/*
 * Drives a PrintDocumentAdapter through its two-step protocol to produce a PDF file. Layout is
 * requested first, and only when layout reports a PrintDocumentInfo is the output file opened and
 * every page written into it. Each outcome, including thrown exceptions, is reported through the
 * Callback, either with the file's absolute path or with an error message.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/** Writes a print adapter's output to a PDF file via onLayout/onWrite. */
object LetterPdfWriter {
    interface Callback {
        fun onSuccess(path: String)
        fun onFailure(error: String)
    }

    fun write(
        printAdapter: PrintDocumentAdapter,
        printAttributes: PrintAttributes,
        outputFile: File,
        callback: Callback,
    ) {
        // No previous attributes, cancellation signal or extras bundle are passed, so the adapter
        // sees a fresh layout that cannot be cancelled.
        printAdapter.onLayout(
            null,
            printAttributes,
            null,
            object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                    // A finished layout without document info counts as a failure, and no file is
                    // opened.
                    if (info == null) {
                        callback.onFailure("Layout failed")
                        return
                    }
                    try {
                        outputFile.parentFile?.mkdirs()
                        // Truncate makes a rerun with the same path replace the old PDF instead of
                        // leaving stale trailing bytes.
                        val pfd = ParcelFileDescriptor.open(
                            outputFile,
                            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                                ParcelFileDescriptor.MODE_TRUNCATE
                        )
                        printAdapter.onWrite(
                            arrayOf(PageRange.ALL_PAGES),
                            pfd,
                            CancellationSignal(),
                            object : PrintDocumentAdapter.WriteResultCallback() {
                                override fun onWriteFinished(pages: Array<out PageRange>?) {
                                    try {
                                        // The descriptor is closed before success is reported, so
                                        // the caller gets the path only after the written data has
                                        // been handed off and the file is released.
                                        pfd.close()
                                        callback.onSuccess(outputFile.absolutePath)
                                    } catch (e: Exception) {
                                        callback.onFailure(e.message ?: "Could not close PDF")
                                    }
                                }

                                override fun onWriteFailed(error: CharSequence?) {
                                    try {
                                        pfd.close()
                                    } catch (_: Exception) {
                                    }
                                    callback.onFailure(error?.toString() ?: "Write failed")
                                }
                            }
                        )
                    } catch (e: Exception) {
                        callback.onFailure(e.message ?: "PDF write failed")
                    }
                }

                override fun onLayoutFailed(error: CharSequence?) {
                    callback.onFailure(error?.toString() ?: "Layout failed")
                }
            },
            null
        )
    }
}
