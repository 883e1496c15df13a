/*
 * Reads local PDF files with Android's PdfRenderer, either to report their page count or to render
 * one page to a PNG in the cache for JavaScript to show. Each call opens its own read-only
 * descriptor and renderer and closes them in finally, so no state carries over between calls.
 * Paths may arrive as file URIs; cleanPath strips the scheme before the file is checked.
 */
package com.misano

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream

class LabPdfModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "LabPdfModule"

  override fun getConstants(): MutableMap<String, Any> =
    hashMapOf(
      "available" to true,
      "engine" to "PdfRenderer",
    )

  // Turns a file:// or file: URI into a plain filesystem path.
  private fun cleanPath(raw: String): String =
    raw.trim().removePrefix("file://").removePrefix("file:").let { p ->
      if (p.startsWith("//")) p.removePrefix("//") else p
    }

  @ReactMethod
  fun getPageCount(path: String, promise: Promise) {
    var renderer: PdfRenderer? = null
    var fd: ParcelFileDescriptor? = null
    try {
      val file = File(cleanPath(path))
      if (!file.exists() || !file.isFile) {
        promise.reject("PDF_MISSING", "PDF file not found")
        return
      }
      // PdfRenderer needs a seekable descriptor, which opening the file directly provides.
      fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
      renderer = PdfRenderer(fd)
      val map = Arguments.createMap().apply {
        putInt("pageCount", renderer.pageCount)
        putDouble("size", file.length().toDouble())
      }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("PDF_INFO", e.message, e)
    } finally {
      try {
        // The finally block also runs on the early return above. It closes the renderer before the
        // descriptor it reads from.
        renderer?.close()
      } catch (_: Exception) {
      }
      try {
        fd?.close()
      } catch (_: Exception) {
      }
    }
  }

  @ReactMethod
  fun renderPage(path: String, pageIndex: Double, maxWidth: Double, promise: Promise) {
    var ren: PdfRenderer? = null
    var fd: ParcelFileDescriptor? = null
    var page: PdfRenderer.Page? = null
    try {
      val file = File(cleanPath(path))
      if (!file.exists() || !file.isFile) {
        promise.reject("PDF_MISSING", "PDF file not found")
        return
      }
      // JavaScript numbers arrive as Double, and toInt truncates them, so 2.9 becomes page 2.
      val idx = pageIndex.toInt()
      fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
      ren = PdfRenderer(fd)
      // The index can only be checked once the renderer knows the page count. This early return
      // still closes everything through finally.
      if (idx < 0 || idx >= ren.pageCount) {
        promise.reject("PDF_PAGE", "Invalid page index")
        return
      }
      page = ren.openPage(idx)
      // The requested width is clamped to 320..1600: 200 becomes 320, 2000 becomes 1600. Height
      // keeps the page's aspect ratio. For example, a 612×792 page at width 800 gives scale ≈1.307
      // and a height of 1035.
      val targetW = maxWidth.toInt().coerceIn(320, 1600)
      val scale = targetW.toFloat() / page.width.toFloat()
      val outW = (page.width * scale).toInt().coerceAtLeast(1)
      val outH = (page.height * scale).toInt().coerceAtLeast(1)
      val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bmp)
      // The white fill gives pages without their own background an opaque backdrop instead of
      // transparent pixels.
      canvas.drawColor(Color.WHITE)
      page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

      val cacheDir = File(reactContext.cacheDir, "lab-pdf-preview")
      if (!cacheDir.exists()) {
        cacheDir.mkdirs()
      }
      // The name combines the file name's hash, the page index and the output width, so rendering
      // the same page at the same width rewrites one file. The directory part of the path plays no
      // part in the name.
      val out = File(
        cacheDir,
        "p-${file.nameWithoutExtension.hashCode()}-$idx-$outW.png",
      )
      FileOutputStream(out).use { os ->
        bmp.compress(Bitmap.CompressFormat.PNG, 90, os)
      }
      // The pixels have been written to disk, so the bitmap memory is freed right away.
      bmp.recycle()

      val result = Arguments.createMap().apply {
        putString("uri", "file://${out.absolutePath}")
        putInt("width", outW)
        putInt("height", outH)
        putInt("pageIndex", idx)
        putInt("pageCount", ren.pageCount)
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("PDF_RENDER", e.message, e)
    } finally {
      try {
        // The page must be closed before its renderer; PdfRenderer refuses to close while a page
        // is open.
        page?.close()
      } catch (_: Exception) {
      }
      try {
        ren?.close()
      } catch (_: Exception) {
      }
      try {
        fd?.close()
      } catch (_: Exception) {
      }
    }
  }
}
