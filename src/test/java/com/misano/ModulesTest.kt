/*
 * Calls the app's smaller native modules as JS would. MainActivity is launched through an
 * ActivityController, kept in controller so tests can reach the activity or send it new intents.
 * Each test resets process state and relaunches the app. call returns a TestPromise that is read
 * straight away. The HTML tests share renderHtml, which plays the WebView renderer's part. Some
 * tests swap in Robolectric shadows through Config: RenderingWebViewShadow, and PrintDialogShadow,
 * declared at the end, which records the adapter handed to PrintManager.print. Device-only
 * effects, such as recorded audio or a finished print, are produced by the test itself.
 */
package com.misano

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The app, call, document, page, orientation, PDF, voice and OTA modules, called as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  /**
   * Assigned in setUp on every test. activity reads through it, so it always refers to the current
   * launch.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Before
  fun setUp() {
    resetProcessState()
    controller = launchApp()
  }

  private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block)

  @Test
  fun appInfoConstantsAndTheDownloadChannelByAbi() {
    // SUPPORTED_ABIS is overwritten by reflection so both ABI cases run on one host.
    ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a", "armeabi-v7a"))
    val constants = module<AppInfoModule>().constants
    assertEquals("1.0.0", constants["versionName"])
    assertEquals(1, constants["versionCode"])
    assertEquals("com.misano", constants["packageName"])
    // A list that starts with arm64-v8a gives the new channel.
    assertEquals("new", constants["downloadChannel"])
    ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("armeabi-v7a"))
    // The constants are read again after the change, and a list of only armeabi-v7a now gives
    // legacy, so the channel follows the ABI list at read time.
    assertEquals("legacy", module<AppInfoModule>().constants["downloadChannel"])
  }

  @Test
  fun apkUpdateAsksForInstallPermissionThroughSettings() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, call { module<ApkUpdateModule>().canInstallPackages(it) }.value)
    assertTrue(call { module<ApkUpdateModule>().openInstallUnknownAppsSettings(it) }.resolved)
    // The module opens Settings for this package's unknown-sources permission, as a package: URI.
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.misano", settings.dataString)
  }

  @Test
  fun callAudioModeSpeakerAndMute() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val calls = module<CallAudioModule>()
    assertEquals(true, call { calls.setSpeakerphoneOn(true, it) }.value)
    // Turning on the speaker also puts audio into communication mode.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    call { calls.startCallAudio(it) }
    // startCallAudio turns the speaker back off.
    assertFalse(audio.isSpeakerphoneOn)
    assertEquals(true, call { calls.setMicrophoneMute(true, it) }.value)
    assertTrue(audio.isMicrophoneMute)
    call { calls.stopCallAudio(it) }
    // stopCallAudio returns audio to normal mode.
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun documentsAreSharedAndOpenedThroughTheFileProvider() {
    val pdf = File(app.cacheDir, "letter.pdf").apply { writeText("%PDF-1.4") }
    assertTrue(call { module<DocumentShareModule>().shareFile("file://${pdf.path}", "application/pdf", "Letter", it) }.resolved)
    // The started activity is a chooser, and the real send intent sits in its EXTRA_INTENT.
    val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, share.action)
    assertEquals("content://com.misano.provider/cache/letter.pdf", share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())

    val html = File(app.filesDir, "letter.html").apply { writeText("<p>Hi</p>") }
    assertTrue(call { module<DocumentShareModule>().openHtml(html.path, "Letter", it) }.resolved)
    val view = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    // A bare path under filesDir maps to the provider's files root.
    assertEquals("content://com.misano.provider/files/letter.html", view.dataString)

    val outside = File("/tmp/elsewhere.pdf")
    // A file outside the provider's roots cannot be given a content URI, so sharing rejects with
    // SHARE_FAILED.
    assertEquals("SHARE_FAILED", call { module<DocumentShareModule>().shareFile(outside.path, "application/pdf", "x", it) }.code)
  }

  @Test
  fun printImageHandsTheBitmapToPrinting() {
    val png = File(app.cacheDir, "receipt.png")
    // Writes a real 40x60 PNG so the module can decode a bitmap from the path.
    png.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    assertTrue(call { module<DocumentShareModule>().printImage(png.path, "Receipt", it) }.resolved)
  }

  /** Loads the HTML into the hidden WebView; the renderer's part (page loaded) is the test's. */
  private fun renderHtml(start: (String, TestPromise) -> Unit): TestPromise {
    // Every render reuses the same cache file, which is overwritten each time.
    val html = File(app.cacheDir, "letter.html").apply { writeText("<h1>Letter</h1>") }
    val p = call { start("file://${html.path}", it) }
    // Lets the module add its hidden WebView and load the HTML.
    ShadowLooper.idleMainLooper()
    val webView = findWebView()
    // The WebView receives the file's contents, not its URL.
    assertEquals("<h1>Letter</h1>", shadowOf(webView).lastLoadDataWithBaseURL.data)
    // Plays the renderer finishing the page, which is what the module waits on.
    shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.local/")
    // Runs work the module posts after the page finishes.
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    return p
  }

  @Test
  fun printHtmlStopsWhereRobolectricsWebViewHasNoPrintAdapter() {
    val p = renderHtml { path, promise -> module<DocumentShareModule>().printHtml(path, "Letter", "a5", promise) }
    assertEquals("PRINT_FAILED", p.code)
    // Without a rendering shadow, the failure comes from createPrintDocumentAdapter and is
    // reported as PRINT_FAILED.
    assertTrue(p.message!!.startsWith("createPrintDocumentAdapter"))
  }

  @Test
  @org.robolectric.annotation.Config(shadows = [RenderingWebViewShadow::class])
  fun htmlToPdfWritesWhatTheRendererLaysOut() {
    for (size in listOf("a5", "letter")) {
      // The output goes into an out subdirectory that does not exist beforehand.
      val pdf = File(app.filesDir, "out/$size.pdf")
      val p = renderHtml { path, promise -> module<DocumentShareModule>().htmlToPdf(path, pdf.path, size, promise) }
      // A null message means the promise did not reject. The value is the absolute output path.
      assertEquals(null, p.message)
      assertEquals(pdf.absolutePath, p.value)
      // The content is whatever RenderingWebViewShadow writes, a PDF header followed by the loaded
      // HTML, so this checks the renderer's output reached the file.
      assertTrue(pdf.readText().startsWith("%PDF-1.4\n% <h1>Letter</h1>"))
    }
    val missing = call { module<DocumentShareModule>().htmlToPdf("file:///nowhere/x.html", File(app.filesDir, "x.pdf").path, "a4", it) }
    ShadowLooper.idleMainLooper()
    // A missing source file rejects with PDF_FAILED.
    assertEquals("PDF_FAILED", missing.code)
  }

  @Test
  @org.robolectric.annotation.Config(shadows = [RenderingWebViewShadow::class, PrintDialogShadow::class])
  fun printHtmlOpensPrintingWithTheRenderersAdapter() {
    // adapter is a companion field that outlives each test, so it is cleared first.
    PrintDialogShadow.adapter = null
    val p = renderHtml { path, promise -> module<DocumentShareModule>().printHtml(path, "Letter", "a5", promise) }
    assertEquals(null, p.message)
    assertTrue(p.resolved)
    // The dialog stays open a while; the WebView the adapter renders from stays until printing finishes.
    ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
    val webView = findWebView()
    // The WebView is still alive ten seconds after printing was opened.
    assertFalse(shadowOf(webView).wasDestroyCalled())
    PrintDialogShadow.adapter!!.onFinish()
    // It is destroyed only once the adapter's onFinish reports that printing is done.
    assertTrue(shadowOf(webView).wasDestroyCalled())
  }

  private fun findWebView(): android.webkit.WebView {
    val root = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
    // single() requires exactly one WebView directly under the content view.
    return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<android.webkit.WebView>().single()
  }

  @Test
  fun pageNotificationWithDefaultTitleAndPollState() {
    // A null title falls back to the app's default page title.
    module<PageNotificationModule>().showPageNotification(null, "Reception is calling")
    val posted = shadowOf(notificationManager).getNotification(9010)
    // The notification is posted under id 9010.
    assertEquals("پیج", posted.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Reception is calling", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    // The state is written from native code and read back through the promise method.
    module<PageNotificationModule>().setPagePollState(4, true)
    val state = call { module<PageNotificationModule>().getPagePollState(it) }.value as ReadableMap
    assertEquals(4, state.getInt("lastUnreadCount"))
    assertTrue(state.getBoolean("firstPollDone"))
  }

  @Test
  fun orientationLocksOnTheResumedActivity() {
    val orientation = module<OrientationModule>()
    orientation.lockLandscape()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    orientation.lockPortrait()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    orientation.unlockAll()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
  }

  @Test
  fun launchCallExtrasOnceAndTheIncomingCallNotificationCancelled() {
    // An incoming-call notification is posted first, so the test can check it gets cancelled.
    notificationManager.notify(IncomingCallNotificationHelper.NOTIFICATION_ID,
      Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_notification_location).build())
    // No call extras exist before a call intent arrives.
    assertNull(call { module<LaunchCallModule>().getLaunchCallExtras(it) }.value)
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra("callId", "c-7").putExtra("fromName", "Ali"))
    val extras = call { module<LaunchCallModule>().getLaunchCallExtras(it) }.value as ReadableMap
    assertEquals("c-7", extras.getString("callId"))
    // An extra that was not sent comes back as an empty string.
    assertEquals("", extras.getString("fromUserId"))
    assertEquals("Ali", extras.getString("fromName"))
    assertNull(shadowOf(notificationManager).getNotification(IncomingCallNotificationHelper.NOTIFICATION_ID))
    // A second read is null, so the extras are handed out only once.
    assertNull(call { module<LaunchCallModule>().getLaunchCallExtras(it) }.value)
  }

  @Test
  fun labPdfRefusesAMissingFile() {
    val missing = call { module<LabPdfModule>().getPageCount("file:///nowhere/report.pdf", it) }
    assertEquals("PDF_MISSING", missing.code)
  }

  @Test
  fun farmVoiceRecordsStopsAndCancels() {
    val voice = module<FarmVoiceModule>()
    // Stopping without a recording rejects with the message not recording.
    assertEquals("not recording", call { voice.stop(it) }.message)

    val path = call { voice.start(it) }.value as String
    // The 300 bytes written are the audio the recorder would produce.
    File(path).writeBytes(ByteArray(300) { it.toByte() }) // the device's part: the recorder wrote audio
    val out = call { voice.stop(it) }.value as ReadableMap
    assertEquals("m4a", out.getString("format"))
    assertEquals(300.0, out.getDouble("bytes"), 0.0)
    // 300 bytes Base64-encode to 300 / 3 * 4 = 400 characters.
    assertEquals(400, out.getString("audioBase64").length)
    // stop deletes the recording once it is encoded.
    assertFalse(File(path).exists())

    val second = call { voice.start(it) }.value as String
    // Stopping with nothing written rejects with FARM_VOICE_EMPTY.
    assertEquals("FARM_VOICE_EMPTY", call { voice.stop(it) }.code)
    val third = call { voice.start(it) }.value as String
    File(third).writeBytes(ByteArray(100))
    call { voice.cancel(it) }
    assertFalse(File(third).exists())
    // cancel removes the current file, and the empty second recording is gone as well.
    assertFalse(File(second).exists())
  }

  @Test
  fun otaStatusAndClear() {
    // Puts a 2000-character bundle where OtaBundleStore expects it.
    OtaBundleStore.bundleFile(app).apply { parentFile!!.mkdirs(); writeText("x".repeat(2000)) }
    OtaBundleStore.writeMeta(app, 7)
    val status = call { module<OtaBundleModule>().getStatus(it) }.value as ReadableMap
    assertEquals(7, status.getInt("jsVersion"))
    assertTrue(status.getBoolean("hasOtaBundle"))
    // nativeVersionCode comes across as a number and matches the versionCode of 1 seen in
    // AppInfoModule.
    assertEquals(1.0, status.getDouble("nativeVersionCode"), 0.0)
    call { module<OtaBundleModule>().clear(it) }
    val cleared = call { module<OtaBundleModule>().getStatus(it) }.value as ReadableMap
    assertEquals(0, cleared.getInt("jsVersion"))
    // clear resets the version to 0 and removes the bundle.
    assertFalse(cleared.getBoolean("hasOtaBundle"))
  }
}

/** Plays the print dialog's part: keeps the adapter that printing is handed. */
@org.robolectric.annotation.Implements(android.print.PrintManager::class)
class PrintDialogShadow {
  /**
   * A companion field shared across tests. The test that reads it clears it first.
   */
  companion object { var adapter: android.print.PrintDocumentAdapter? = null }

  @org.robolectric.annotation.Implementation
  protected fun print(name: String, adapter: android.print.PrintDocumentAdapter, attributes: android.print.PrintAttributes?): android.print.PrintJob? {
    // Keeps the adapter and returns no PrintJob, so no print dialog is shown.
    Companion.adapter = adapter
    return null
  }
}
