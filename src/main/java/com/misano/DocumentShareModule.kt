/*
 * Lets React Native share, open, print or convert local files into PDF form. Share and open go
 * through FileProvider content URIs and a chooser started with NEW_TASK. HTML printing and PDF
 * export run on the main thread: they read the file, load it into a hidden WebView attached to the
 * current activity, wait for the page to finish, and then pass the WebView's print adapter either
 * to the PrintManager or to LetterPdfWriter. The WebView is removed when the page fails to load,
 * when the job finishes or fails, or when the print call throws. Image printing decodes a bitmap
 * and hands it to PrintHelper.
 */
package com.misano

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.LetterPdfWriter
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class DocumentShareModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "DocumentShareModule"

    private fun fileUri(path: String): Uri {
        val file = File(path.removePrefix("file://"))
        return FileProvider.getUriForFile(
            reactContext,
            "${reactContext.packageName}.provider",
            file
        )
    }

    /**
     * Matching ignores case and surrounding spaces, so " A5 " gives ISO_A5; every other value,
     * including "letter" or an empty string, falls back to ISO_A4.
     */
    private fun resolveMediaSize(pageSize: String): PrintAttributes.MediaSize {
        return when (pageSize.trim().lowercase()) {
            "a5" -> PrintAttributes.MediaSize.ISO_A5
            else -> PrintAttributes.MediaSize.ISO_A4
        }
    }

    /**
     * Pages have no minimum margins and a 300x300 dpi resolution, so any margins must come from
     * the HTML itself.
     */
    private fun buildPrintAttributes(pageSize: String): PrintAttributes {
        return PrintAttributes.Builder()
            .setMediaSize(resolveMediaSize(pageSize))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .build()
    }

    // Hidden 1x1 WebView attached to the activity so the HTML can be laid out for printing.
    private fun prepareWebView(activity: Activity, html: String): WebView {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.visibility = View.GONE
        activity.addContentView(webView, FrameLayout.LayoutParams(1, 1))
        // Relative URLs in the HTML resolve against this base URL.
        webView.loadDataWithBaseURL("https://app.local/", html, "text/html", "UTF-8", null)
        return webView
    }

    /**
     * Detaches the WebView from its parent and destroys it, swallowing any exception so cleanup
     * never throws inside an error path.
     */
    private fun removeWebView(activity: Activity, webView: WebView) {
        try {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        } catch (_: Exception) {}
    }

    /**
     * onReady runs after the page finishes loading, and onError runs after the WebView has already
     * been removed.
     */
    private fun loadHtmlInWebView(
        activity: Activity,
        html: String,
        onReady: (WebView) -> Unit,
        onError: (String) -> Unit
    ) {
        val webView = prepareWebView(activity, html)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                if (view == null) return
                // The 800 ms delay after the page finishes gives the content time to lay out
                // before the print adapter is created.
                view.postDelayed({ onReady(webView) }, 800)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                removeWebView(activity, webView)
                onError(description ?: "WebView error")
            }
        }
    }

    @ReactMethod
    fun shareFile(path: String, mime: String, title: String, promise: Promise) {
        try {
            val uri = fileUri(path)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                // Grants the receiving app read access to the content URI; without it the target
                // could not open the stream.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, title).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(chooser)
            // Resolves as soon as the chooser is launched, not when the user finishes sharing.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SHARE_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun openHtml(path: String, title: String, promise: Promise) {
        try {
            val uri = fileUri(path)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/html")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The chooser needs its own NEW_TASK: the start comes from the application context.
            reactContext.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Resolves once the chooser starts; whether a viewer actually opened the file is not
            // reported.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("OPEN_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun printHtml(path: String, jobName: String, pageSize: String, promise: Promise) {
        // An activity is required because the hidden WebView is added to its content view.
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity")
            return
        }
        // Posted to the main looper because WebView creation and loading must run on the UI
        // thread.
        Handler(Looper.getMainLooper()).post {
            try {
                // The whole HTML file is read into memory as UTF-8 text; a missing file throws and
                // is rejected by the outer catch.
                val html = File(path.removePrefix("file://")).readText()
                val printAttrs = buildPrintAttributes(pageSize)
                loadHtmlInWebView(activity, html, { webView ->
                    try {
                        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val webAdapter = webView.createPrintDocumentAdapter(jobName)
                        // The WebView stays until printing finishes because the adapter renders from it.
                        val adapter = object : PrintDocumentAdapter() {
                            // Each callback delegates to the WebView adapter; only onFinish adds
                            // work of its own.
                            override fun onStart() = webAdapter.onStart()
                            override fun onLayout(
                                oldAttributes: PrintAttributes?,
                                newAttributes: PrintAttributes?,
                                cancellationSignal: CancellationSignal?,
                                callback: LayoutResultCallback?,
                                extras: Bundle?
                            ) = webAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                            override fun onWrite(
                                pages: Array<out PageRange>?,
                                destination: ParcelFileDescriptor?,
                                cancellationSignal: CancellationSignal?,
                                callback: WriteResultCallback?
                            ) = webAdapter.onWrite(pages, destination, cancellationSignal, callback)
                            override fun onFinish() {
                                webAdapter.onFinish()
                                // The hidden WebView is removed only after the delegate adapter
                                // has finished.
                                removeWebView(activity, webView)
                            }
                        }
                        printManager.print(jobName, adapter, printAttrs)
                        // Resolves once the print dialog is launched, not when the job finishes.
                        promise.resolve(true)
                    } catch (e: Exception) {
                        // If print setup throws, the WebView is removed here because onFinish will
                        // never run.
                        removeWebView(activity, webView)
                        promise.reject("PRINT_FAILED", e.message, e)
                    }
                }, { message ->
                    promise.reject("PRINT_FAILED", message)
                })
            } catch (e: Exception) {
                promise.reject("PRINT_FAILED", e.message, e)
            }
        }
    }

    /**
     * Uses the same load path as printHtml but writes the pages to pdfPath, resolving with the
     * path reported by the writer callback.
     */
    @ReactMethod
    fun htmlToPdf(path: String, pdfPath: String, pageSize: String, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity")
            return
        }
        Handler(Looper.getMainLooper()).post {
            try {
                val html = File(path.removePrefix("file://")).readText()
                val outFile = File(pdfPath.removePrefix("file://"))
                val printAttrs = buildPrintAttributes(pageSize)
                loadHtmlInWebView(activity, html, { webView ->
                    val adapter = webView.createPrintDocumentAdapter("letter")
                    LetterPdfWriter.write(adapter, printAttrs, outFile, object : LetterPdfWriter.Callback {
                        override fun onSuccess(path: String) {
                            // Both callbacks remove the WebView first, so it is freed whichever
                            // way the write ends.
                            removeWebView(activity, webView)
                            promise.resolve(path)
                        }

                        override fun onFailure(error: String) {
                            removeWebView(activity, webView)
                            promise.reject("PDF_FAILED", error)
                        }
                    })
                }, { message ->
                    promise.reject("PDF_FAILED", message)
                })
            } catch (e: Exception) {
                promise.reject("PDF_FAILED", e.message, e)
            }
        }
    }

    @ReactMethod
    fun printImage(path: String, jobName: String, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity")
            return
        }
        try {
            // decodeFile returns null for an unreadable or non-image file, which is rejected below
            // instead of reaching PrintHelper.
            val bitmap = BitmapFactory.decodeFile(path.removePrefix("file://"))
            if (bitmap == null) {
                promise.reject("PRINT_FAILED", "Could not decode image")
                return
            }
            val helper = PrintHelper(activity)
            // The image is scaled to fit the page and printed in color.
            helper.scaleMode = PrintHelper.SCALE_MODE_FIT
            helper.colorMode = PrintHelper.COLOR_MODE_COLOR
            helper.printBitmap(jobName, bitmap)
            // Unlike the HTML methods, this one runs on the calling thread and resolves once the
            // bitmap is handed to PrintHelper.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PRINT_FAILED", e.message, e)
        }
    }
}
