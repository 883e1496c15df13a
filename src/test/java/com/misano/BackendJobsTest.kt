package com.misano

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Path
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The parts that call the backend, against the stand-in in stubs/server. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
  private lateinit var server: BackendServer
  private lateinit var defaultSslFactory: SSLSocketFactory
  private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  @Before
  fun setUp() {
    resetProcessState()
    server = BackendServer(Path.of("stubs/server/data.json"), 0, 0)
    // WorkManager as androidx.startup would start it, with an executor that leaves the runs to the tests.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build())
    launchApp()
  }

  @After
  fun tearDown() {
    server.stop()
    if (::defaultSslFactory.isInitialized) HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslFactory)
  }

  private fun signIn(token: String) = module<BackgroundLocationModule>().setConfig(server.httpUrl(), token)

  @Suppress("UNCHECKED_CAST")
  private fun request(kind: String, id: String) =
    (server.data[kind] as List<Map<String, Any?>>).single { it["id"] == id }

  private fun approveAsManager(path: String) {
    val conn = URL(server.httpUrl() + path).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Authorization", "Bearer token-manager")
    assertEquals(200, conn.responseCode)
  }

  // ——— Inbox approval ———

  private fun showApprovalAndPress(kind: String, id: String, button: Int, labels: List<String> = listOf("تأیید", "رد")) {
    module<PageNotificationModule>().showApprovalNotification("Leave", "Ali: 2 days", kind, id)
    val inbox = notifications.allNotifications.last()
    assertEquals(labels, inbox.actions.map { it.title.toString() })
    inbox.actions[button].actionIntent.send()
  }

  private fun resultText(): String {
    waitUntil { notifications.allNotifications.any { it.extras.getString("android.title") in setOf("Done", "Failed", "انجام شد", "خطا") } }
    return notifications.allNotifications.last().extras.getCharSequence("android.text").toString()
  }

  @Test
  fun approveFromTheNotificationThenASecondDecisionShowsTheServersError() {
    signIn("token-manager")
    module<BackgroundLocationModule>().setAppLanguage("en")
    showApprovalAndPress("leave", "l-201", 0, listOf("Approve", "Reject"))
    assertEquals("Request approved.", resultText())
    assertEquals("approved", request("leaveRequests", "l-201")["status"])
    (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

    showApprovalAndPress("leave", "l-201", 1, listOf("Approve", "Reject"))
    assertEquals("This request has already been approved.", resultText())
  }

  @Test
  fun rejectSendsTheReasonInTheAppLanguage() {
    signIn("token-manager")
    showApprovalAndPress("mission", "m-101", 1)
    assertEquals("درخواست رد شد.", resultText())
    assertEquals("rejected", request("missions", "m-101")["status"])
    assertEquals("از طریق اعلان رد شد", request("missions", "m-101")["reason"])
  }

  @Test
  fun withoutCredentialsNothingIsSent() {
    showApprovalAndPress("leave", "l-201", 0)
    Thread.sleep(300)
    org.robolectric.shadows.ShadowLooper.idleMainLooper()
    assertEquals("pending", request("leaveRequests", "l-201")["status"])
    assertEquals(1, notifications.size())
  }

  // ——— Mission tracking worker ———

  private fun runWorker(): ListenableWorker.Result {
    startedServices()
    val worker = TestListenableWorkerBuilder.from(app, MissionTrackingScheduleWorker::class.java).build()
    return runBlocking { worker.doWork() }
  }

  @Test
  fun workerStartsAttendanceThenMissionTrackingWithTheServersConfig() {
    signIn("token-ali")
    assertEquals(ListenableWorker.Result.success(), runWorker())
    val attendance = startedServices().single()
    assertEquals(BackgroundLocationService.ACTION_START, attendance.action)
    assertEquals(15, attendance.getIntExtra("interval_minutes", 0))
    assertFalse(attendance.getBooleanExtra("mission_24h", true))
    assertEquals("1,2,3,4,5,6,7", AttendanceNativePrefs.getWorkingDaysCsv(app))

    approveAsManager("/attendance/api/v1/missions/m-101/approve-manager")
    runWorker()
    val mission = startedServices().single()
    assertEquals(5, mission.getIntExtra("interval_minutes", 0))
    assertTrue(mission.getBooleanExtra("mission_24h", false))
    assertEquals("mission", AttendanceNativePrefs.getResolvedTrackingState(app))
  }

  @Test
  fun workerStopsTrackingWhenInactiveAndWakesAtTheNextWindow() {
    signIn("token-reza")
    assertEquals(ListenableWorker.Result.success(), runWorker())
    assertEquals(listOf(BackgroundLocationService.ACTION_STOP), startedServiceActions())
    assertFalse(AttendanceNativePrefs.shouldPersistLocation(app))
    assertEquals(TrackingRestartReceiver.ACTION_TRACKING_RESTART, shadowOf(nextAlarm()!!.operation).savedIntent.action)
  }

  @Test
  fun workerRetriesOnServerErrorAndStopsTracking() {
    signIn("token-broken")
    assertEquals(ListenableWorker.Result.retry(), runWorker())
    assertEquals(listOf(BackgroundLocationService.ACTION_STOP), startedServiceActions())
    assertFalse(AttendanceNativePrefs.isHolidayContextKnown(app))
  }

  // ——— NFC native punch ———

  private fun tap(controller: org.robolectric.android.controller.ActivityController<MainActivity>) {
    val id = byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
    controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, intArrayOf(), arrayOf(), 0L)))
  }

  @Test
  fun nfcTapInTheBackgroundPunchesEnterThenTheCooldownRefusesTheNext() {
    val controller = launchApp()
    signIn("token-ali")
    module<BackgroundLocationModule>().setFaceVerifiedUntil((System.currentTimeMillis() + 600_000).toDouble())
    controller.pause().stop()
    tap(controller)
    waitUntil { ShadowToast.getTextOfLatestToast()?.contains("ثبت شد") == true }
    assertEquals("ورود ثبت شد — Main entrance · Head office", ShadowToast.getTextOfLatestToast())
    assertEquals("enter", AttendanceNativePrefs.getLastCheckType(app))
    assertTrue(NfcAttendanceNative.wasJustHandledNatively(app, "04:A1:B2:C3"))

    tap(controller)
    waitUntil { ShadowToast.getTextOfLatestToast()?.contains("صبر کنید") == true }
    assertEquals("enter", AttendanceNativePrefs.getLastCheckType(app))
  }

  @Test
  fun nfcTapWithoutAFaceSessionSendsNothing() {
    val controller = launchApp()
    signIn("token-ali")
    controller.pause().stop()
    tap(controller)
    waitUntil { ShadowToast.getTextOfLatestToast() != null }
    assertTrue(ShadowToast.getTextOfLatestToast().contains("چهره"))
    assertEquals("", AttendanceNativePrefs.getLastCheckType(app))
    assertNull(NfcAttendanceNative.peekPendingUid(app))
  }

  // ——— APK update ———

  @Test
  fun apkDownloadOpensTheInstallerThroughTheFileProvider() {
    val activity = launchApp().get()
    val ok = TestPromise().also { module<ApkUpdateModule>().downloadAndInstall(server.httpUrl() + "/files/oxin-update.apk", it) }.await()
    assertTrue(ok.resolved)
    assertEquals(22L, File(app.cacheDir, "oxin-update.apk").length())
    val installer = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("content://com.misano.provider/cache/oxin-update.apk", installer.data.toString())
    assertEquals("application/vnd.android.package-archive", installer.type)

    val missing = TestPromise().also { module<ApkUpdateModule>().downloadAndInstall(server.httpUrl() + "/files/none.apk", it) }.await()
    assertEquals("DOWNLOAD_FAILED", missing.code)
  }

  // ——— OTA bundle ———

  private fun trustServerCertificate() {
    val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("backend", server.certificate) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
    defaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
  }

  private fun apply(url: String, sha: String, sig: String = Base64.getEncoder().encodeToString(ByteArray(256) { 7 })) =
    TestPromise().also { module<OtaBundleModule>().downloadAndApply(url, 3.0, sha, sig, it) }.await()

  @Test
  fun otaBundleNotSignedByTheEmbeddedKeyIsRefusedAndNothingApplied() {
    trustServerCertificate()
    val bundle = File("stubs/server/files/index.android.bundle")
    val sha = OtaBundleVerifier.sha256Hex(bundle)
    assertEquals("OTA_VERIFY", apply(server.httpsUrl() + "/files/index.android.bundle", sha).code)
    assertNull(OtaBundleStore.activeBundlePath(app))
    assertEquals(0, OtaBundleStore.readJsVersion(app))

    val small = apply(server.httpsUrl() + "/files/small.bundle", sha)
    assertEquals("OTA_DOWNLOAD" to "bundle too small", small.code to small.message)
    assertEquals("OTA_HTTPS", apply(server.httpUrl() + "/files/index.android.bundle", sha).code)
  }
}
