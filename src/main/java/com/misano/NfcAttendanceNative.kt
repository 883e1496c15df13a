/*
 * Handles attendance punches from NFC tags without the app's screens: a tag becomes a
 * colon-separated hex UID, which handleExternalTag checks against a two-minute cooldown, stored
 * credentials and a face session before posting it on a background thread. One private
 * SharedPreferences file holds the shared state. The last success time gates the cooldown, and a
 * pending UID is kept for the app to collect with peekPendingUid or consumePendingUid. The UID
 * handled here lets wasJustHandledNatively stop a second submission of the same tag. writeOxinNdef
 * writes a tag's own UID back onto it, and all feedback is shown as toasts on the main thread.
 */
package com.misano

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * ثبت ورود/خروج با NFC به‌صورت native و ارسال مستقیم به API سرور.
 */
object NfcAttendanceNative {
    /**
     * MIME type of the record that holds the UID text, written by writeOxinNdef.
     */
    const val OXIN_NFC_MIME = "application/vnd.oxin.attendance"

    private const val TAG = "NfcAttendanceNative"
    private const val PREFS = "oxin_nfc_attendance"
    private const val KEY_LAST_SUCCESS_AT = "last_success_at"
    private const val KEY_PENDING_UID = "pending_uid"
    private const val KEY_PENDING_AT = "pending_at"
    private const val KEY_NATIVE_HANDLED_UID = "native_handled_uid"
    private const val KEY_NATIVE_HANDLED_AT = "native_handled_at"
    /**
     * 120,000 ms, which is two minutes between accepted punches, measured from
     * KEY_LAST_SUCCESS_AT.
     */
    private const val COOLDOWN_MS = 120_000L

    /**
     * One shared client for every post; these timeouts bound how long the background thread in
     * handleExternalTag can block.
     */
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

    /**
     * Toasts must be shown on the main thread, and this handler lets the background post thread
     * queue them there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each byte becomes two uppercase hex digits joined by colons, so bytes 0x04, 0xA1, 0xFF give
     * "04:A1:FF"; a null or empty id gives null, meaning no usable tag.
     */
    fun formatUid(id: ByteArray?): String? {
        if (id == null || id.isEmpty()) return null
        return id.joinToString(":") { String.format("%02X", it) }
    }

    fun extractUidFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        val action = intent.action ?: return null
        // Only these three NFC dispatch actions are accepted; any other intent, or one without
        // EXTRA_TAG, yields null.
        if (action !in
            listOf(
                NfcAdapter.ACTION_TAG_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED,
                NfcAdapter.ACTION_NDEF_DISCOVERED,
            )
        ) {
            return null
        }

        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return null
        return formatUid(tag.id)
    }

    /**
     * UID تگ را پس از بررسی cooldown و نشست چهره مستقیم به سرور می‌فرستد؛
     * در نبود توکن یا آدرس سرور، UID به‌صورت معلق ذخیره می‌شود.
     */
    fun handleExternalTag(context: Context, uidRaw: String?) {
        val uid = uidRaw?.trim().orEmpty()
        // A UID shorter than six characters is dropped silently, with no toast and no pending
        // save; in formatUid's format two bytes give five characters ("04:A1"), so only UIDs of
        // three or more bytes get through.
        if (uid.length < 6) return

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLong(KEY_LAST_SUCCESS_AT, 0L)
        if (lastSuccess > 0 && now - lastSuccess < COOLDOWN_MS) {
            // The remaining time is rounded up to whole seconds, at least 1: with 30,500 ms
            // elapsed, 89,500 ms remain, and (89,500 + 999) / 1000 gives 90 seconds.
            val sec = (((COOLDOWN_MS - (now - lastSuccess)) + 999) / 1000).toInt().coerceAtLeast(1)
            toast(context, "برای جلوگیری از ثبت اشتباه، $sec ثانیه صبر کنید.")
            return
        }

        val token = AttendanceNativePrefs.getToken(context).trim()
        // Removing a trailing slash keeps the path appended below from gaining a double slash.
        val baseUrl = AttendanceNativePrefs.getBaseUrl(context).trim().removeSuffix("/")

        if (token.isBlank() || baseUrl.isBlank()) {
            // The timestamp goes with the UID so that peekPendingUid can discard it after five
            // minutes.
            prefs.edit()
                .putString(KEY_PENDING_UID, uid)
                .putLong(KEY_PENDING_AT, now)
                .apply()
            toast(context, "اپ را باز کنید و وارد شوید تا ورود/خروج NFC ثبت شود.")
            return
        }

        // قبل از تماس با سرور، نشست تأیید چهره باید فعال باشد.
        if (!AttendanceNativePrefs.isFaceSessionActive(context, now)) {
            toast(context, "برای ثبت ورود/خروج ابتدا اپ را باز کنید و چهره را تأیید کنید.")
            return
        }

        // Network I/O must not run on the calling thread, so the method returns at once and every
        // outcome below is reported only by toast and prefs.
        Thread {
            try {
                val url = "$baseUrl/attendance/api/v1/location-checks/nfc"
                val body = buildNfcPunchBody(context, uid).toString()
                val request =
                    Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer $token")
                        .addHeader("Content-Type", "application/json")
                        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()

                httpClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        val msg = messageForNfcFailure(text, response.code)
                        toast(context, msg)
                        // A server-side cooldown or duplicate response also starts the local
                        // two-minute cooldown from the tap time; any other HTTP failure leaves the
                        // cooldown alone and stores no pending UID.
                        if (msg.contains("صبر") ||
                            text.contains("nfc_cooldown") ||
                            text.contains("punch_cooldown") ||
                            text.contains("duplicate_punch")
                        ) {
                            prefs.edit().putLong(KEY_LAST_SUCCESS_AT, now).apply()
                        }
                        return@use
                    }

                    // A body that is not JSON becomes an empty object, so a successful response
                    // still counts as an entry with the plain message.
                    val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                    val meta = json.optJSONObject("meta")
                    val data = json.optJSONObject("data")
                    // meta is checked first and data is the fallback; any type other than "exit",
                    // blank included, is treated as an entry.
                    val type =
                        meta?.optString("type")?.takeIf { it.isNotBlank() }
                            ?: data?.optString("type").orEmpty()
                    val nfcLabel =
                        meta?.optString("nfcLabel")?.takeIf { it.isNotBlank() }
                            ?: data?.optString("nfcLabel").orEmpty()
                    val workPlace = meta?.optString("workPlaceName").orEmpty()
                    val label = if (type == "exit") "خروج" else "ورود"
                    val extra =
                        listOf(nfcLabel, workPlace)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                    val msg =
                        if (extra.isNotBlank()) "$label ثبت شد — $extra"
                        else "$label با NFC ثبت شد"

                    val punchType = if (type == "exit") "exit" else "enter"
                    // An entry records the current date from tehranCalendarYmdYyyyMmDd, while an
                    // exit reuses the value saved for the last entry.
                    val ymd =
                        if (punchType == "enter") {
                            AttendanceNativePrefs.tehranCalendarYmdYyyyMmDd()
                        } else {
                            AttendanceNativePrefs.getLastEnterTehranYmd(context)
                        }
                    AttendanceNativePrefs.setPunchSnapshot(context, punchType, ymd)
                    // After an exit the tracking flags are reset to false with "inactive", unless
                    // the account is flagged by isMission24h.
                    if (punchType == "exit" &&
                        !AttendanceNativePrefs.isMission24h(context)
                    ) {
                        AttendanceNativePrefs.setTrackingResolutionFlags(
                            context,
                            false,
                            false,
                            false,
                            "inactive",
                        )
                    }

                    // Resetting the success time starts the cooldown. The handled UID and time
                    // feed the 15-second window in wasJustHandledNatively, and removing the
                    // pending UID keeps the app from submitting the same tap again.
                    prefs
                        .edit()
                        .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
                        .putString(KEY_NATIVE_HANDLED_UID, uid)
                        .putLong(KEY_NATIVE_HANDLED_AT, System.currentTimeMillis())
                        .remove(KEY_PENDING_UID)
                        .apply()

                    toast(context, msg)
                }
            } catch (e: Exception) {
                // Only thrown errors such as timeouts or no network reach here, not HTTP error
                // codes; the UID is kept pending for the app to retry.
                Log.w(TAG, "nfc post failed: ${e.message}")
                prefs
                    .edit()
                    .putString(KEY_PENDING_UID, uid)
                    .putLong(KEY_PENDING_AT, System.currentTimeMillis())
                    .apply()
                toast(context, "در حال باز شدن اپ برای ثبت NFC…")
            }
        }.start()
    }

    /**
     * Known "reason" codes map to fixed messages, and otherwise the server's "error" text is used;
     * a non-JSON body with status 502 gives the generic message ending in (502).
     */
    private fun messageForNfcFailure(text: String, httpCode: Int): String {
        val json = runCatching { JSONObject(text) }.getOrNull()
        val reason = json?.optString("reason").orEmpty()
        return when (reason) {
            "gps_outside" ->
                "موقعیت GPS خارج از محدوده محل کار است. به وای‌فای محل کار وصل شوید یا داخل محدوده باشید."
            "qr_not_allowed" ->
                "ثبت با QR برای این حساب مجاز نیست. از NFC استفاده کنید."
            "presence_unproven" ->
                "حضور در محل کار تأیید نشد. به وای‌فای محل کار وصل شوید و دوباره تلاش کنید."
            "presence_required" ->
                "برای ثبت ورود/خروج باید به وای‌فای محل کار وصل باشید یا موقعیت GPS داخل محدوده باشد."
            "face_session_required" ->
                "برای ثبت ورود/خروج ابتدا اپ را باز کنید و چهره را تأیید کنید."
            else ->
                json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "ثبت NFC ناموفق ($httpCode)"
        }
    }

    /**
     * Wi-Fi and location are read in separate try blocks, so a failure in one still sends nfcUid
     * and whatever the other produced.
     */
    private fun buildNfcPunchBody(context: Context, uid: String): JSONObject {
        val body = JSONObject().put("nfcUid", uid)
        // SSID/BSSID وای‌فای و آخرین موقعیت معلوم، در صورت وجود، به بدنه افزوده می‌شوند.
        try {
            val wifi =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val info = wifi?.connectionInfo
            val raw = info?.ssid
            // Android wraps the SSID in quotes and reports "<unknown ssid>" when it can't tell;
            // that placeholder is skipped and the quotes are stripped.
            if (!raw.isNullOrBlank() && raw != "<unknown ssid>") {
                val ssid = raw.trim('"').trim()
                if (ssid.isNotBlank()) body.put("wifiSsid", ssid)
            }
            val bssid = info?.bssid
            if (!bssid.isNullOrBlank()) body.put("wifiBSSID", bssid)
        } catch (e: Exception) {
            Log.w(TAG, "wifi read failed: ${e.message}")
        }
        try {
            val lm =
                context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val loc = lm?.let { readLastKnownBest(it) }
            if (loc != null) {
                body.put("lat", loc.latitude)
                body.put("lng", loc.longitude)
            }
        } catch (e: Exception) {
            Log.w(TAG, "location read failed: ${e.message}")
        }
        return body
    }

    /**
     * Picks the newest fix by time among GPS, network and passive providers, skipping any that
     * throw or have none; a GPS fix from 10 s ago beats a network fix from 5 s ago only if its
     * time is later, otherwise network wins, and with no fixes the result is null.
     */
    @SuppressLint("MissingPermission")
    private fun readLastKnownBest(lm: LocationManager): Location? {
        var best: Location? = null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            val loc =
                runCatching { lm.getLastKnownLocation(provider) }.getOrNull() ?: continue
            if (best == null || loc.time > best.time) best = loc
        }
        return best
    }

    /** منتظر اولین به‌روزرسانی موقعیت از شبکه یا GPS می‌ماند، حداکثر تا timeoutMs. */
    @SuppressLint("MissingPermission")
    private fun awaitLocationBriefly(lm: LocationManager, timeoutMs: Long = 2200L): Location? {
        val latch = CountDownLatch(1)
        var result: Location? = null
        val listener =
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    result = location
                    latch.countDown()
                }

                override fun onProviderDisabled(provider: String) {}

                override fun onProviderEnabled(provider: String) {}

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            }
        val provider =
            when {
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> return null
            }
        return try {
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            result
        } catch (e: Exception) {
            null
        } finally {
            runCatching { lm.removeUpdates(listener) }
        }
    }

    /**
     * Returns the pending UID without removing it. A UID that is too short returns null but stays
     * stored, one older than 300,000 ms is deleted, and a missing timestamp of 0 never expires.
     */
    fun peekPendingUid(context: Context): String? {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val uid = prefs.getString(KEY_PENDING_UID, null)?.trim().orEmpty()
        if (uid.length < 6) return null

        val at = prefs.getLong(KEY_PENDING_AT, 0L)
        if (at > 0 && System.currentTimeMillis() - at > 5 * 60_000L) {
            prefs.edit().remove(KEY_PENDING_UID).apply()
            return null
        }

        return uid
    }

    /**
     * Expiry and length checks come from peekPendingUid; only a UID that passes them is removed,
     * so each pending tap is handed out once.
     */
    fun consumePendingUid(context: Context): String? {
        val uid = peekPendingUid(context) ?: return null
        val appContext = context.applicationContext
        appContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_UID)
            .apply()
        return uid
    }

    /**
     * True only when the trimmed UID equals the last one posted successfully here and that success
     * was under 15 seconds ago.
     */
    fun wasJustHandledNatively(context: Context, uid: String): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val handledUid = prefs.getString(KEY_NATIVE_HANDLED_UID, null)?.trim().orEmpty()
        if (handledUid.isEmpty() || handledUid != uid.trim()) return false
        val at = prefs.getLong(KEY_NATIVE_HANDLED_AT, 0L)
        return at > 0 && System.currentTimeMillis() - at < 15_000L
    }

    /**
     * Starts the same two-minute cooldown that handleExternalTag checks, for a punch that
     * succeeded elsewhere.
     */
    fun markJsSuccess(context: Context) {
        val appContext = context.applicationContext
        appContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
            .apply()
    }

    /** پیام NDEF شامل UID (با MIME اختصاصی) و رکورد برنامه را روی تگ می‌نویسد. */
    fun writeOxinNdef(tag: Tag): Boolean {
        // The record payload is the formatted UID text in UTF-8, and the encoded message size is
        // compared with the tag's capacity before writing.
        val uid = formatUid(tag.id) ?: return false
        val payload = uid.toByteArray(Charsets.UTF_8)
        val mimeRecord =
            NdefRecord.createMime(OXIN_NFC_MIME, payload)
        val appRecord = NdefRecord.createApplicationRecord("com.misano")
        val message = NdefMessage(arrayOf(mimeRecord, appRecord))
        val size = message.toByteArray().size

        // A tag that already supports NDEF is overwritten only if it is writable and large enough;
        // the early returns still pass through finally, which closes the connection.
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            return try {
                ndef.connect()
                if (!ndef.isWritable) return false
                if (ndef.maxSize < size) return false
                ndef.writeNdefMessage(message)
                true
            } catch (e: Exception) {
                Log.w(TAG, "ndef write failed: ${e.message}")
                false
            } finally {
                runCatching { ndef.close() }
            }
        }

        // Otherwise a formattable blank tag is formatted with the message, and a tag with neither
        // technology returns false.
        val format = NdefFormatable.get(tag) ?: return false
        return try {
            format.connect()
            format.format(message)
            true
        } catch (e: Exception) {
            Log.w(TAG, "ndef format failed: ${e.message}")
            false
        } finally {
            runCatching { format.close() }
        }
    }

    /**
     * The application context is captured so that a toast posted from the background thread
     * doesn't keep an activity alive.
     */
    private fun toast(context: Context, message: String) {
        val appContext = context.applicationContext
        mainHandler.post {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }
    }
}
