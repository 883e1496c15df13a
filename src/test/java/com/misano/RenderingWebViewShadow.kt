/*
 * Gives Robolectric's WebView a print adapter so that printing to a file can run in tests. The
 * caller must call onLayout before onWrite: onLayout keeps the attributes and reports a single
 * page, and onWrite checks those attributes. A successful write puts a PDF header line followed by
 * the HTML last passed to loadDataWithBaseURL into the destination, so a test can read back what
 * was printed.
 */
package com.misano

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the renderer's part that Robolectric's WebView lacks: a print adapter writing a one-page document.
 * Like the WebView's adapter, it refuses to write with attributes that carry no resolution.
 */
@Implements(WebView::class)
class RenderingWebViewShadow : ShadowWebView() {
  @Implementation
  protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
    object : PrintDocumentAdapter() {
      // Stays null until onLayout runs, so a write without a layout fails the resolution check.
      var attributes: PrintAttributes? = null

      override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                            callback: LayoutResultCallback, extras: Bundle?) {
        attributes = new
        // The true flag reports that the layout changed, which asks the framework to write again.
        callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true)
      }

      override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor,
                           cancel: CancellationSignal?, callback: WriteResultCallback) {
        if (attributes?.resolution == null) return callback.onWriteFailed("attributes must specify print resolution")
        FileOutputStream(destination.fileDescriptor).write("%PDF-1.4\n% ${lastLoadDataWithBaseURL.data}\n".toByteArray())
        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
      }
    }
}
