/*
 * Connects Android NFC to JavaScript. While JS is listening, tags reach onTagDiscovered through
 * reader mode and each UID is emitted as an oxinNfcTag event. Once program mode is armed, the next
 * tag is instead written through NfcAttendanceNative, and an oxinNfcProgramResult event reports
 * the outcome. The listening and programArmed flags are set by JS methods and host lifecycle
 * callbacks, and each change to capture is posted to the main thread, where the flags are read
 * again. When reader mode cannot be enabled, or on legacy or low-RAM devices in read mode,
 * foreground dispatch sends tags to the activity as intents instead.
 */
package com.misano

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * NFC: reports tag UIDs to JS while listening; writes/programs tags when armed from JS.
 */
class NfcAttendanceModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener,
    NfcAdapter.ReaderCallback {

  /**
   * True between startListening or armProgramMode and stopListening or host destroy. It decides
   * whether resume, retries and the end of a write turn capture back on.
   */
  private var listening = false
  /**
   * Volatile because onTagDiscovered clears it on the reader-mode callback thread, while JS
   * methods set it on another thread.
   */
  @Volatile private var programArmed = false
  private var useForegroundDispatch = false
  /**
   * All enable and disable calls on the adapter are posted through this handler, so they run on
   * the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Null when the device has no NFC adapter; every capture method then returns without effect.
   */
  private var adapter: NfcAdapter? = null

  init {
    reactContext.addLifecycleEventListener(this)
    adapter = NfcAdapter.getDefaultAdapter(reactContext)
  }

  override fun getName(): String = "NfcAttendanceModule"

  @ReactMethod
  fun isSupported(promise: Promise) {
    promise.resolve(adapter != null)
  }

  @ReactMethod
  fun isEnabled(promise: Promise) {
    promise.resolve(adapter?.isEnabled == true)
  }

  @ReactMethod
  fun startListening(promise: Promise) {
    listening = true
    // The promise resolves before capture is enabled, so true means only that the request was
    // queued.
    mainHandler.post { enableNfcCapture(reactContext.currentActivity) }
    promise.resolve(true)
  }

  @ReactMethod
  fun stopListening(promise: Promise) {
    listening = false
    // Stopping also disarms program mode, so a later startListening goes back to plain reads.
    programArmed = false
    mainHandler.post { disableNfcCapture(reactContext.currentActivity) }
    promise.resolve(true)
  }

  /** Arms program mode: the next tag is written instead of reported as a read. */
  @ReactMethod
  fun armProgramMode(promise: Promise) {
    programArmed = true
    // Arming also turns listening on, so after the write, or after a cancel, capture returns to
    // read mode.
    listening = true
    mainHandler.post {
      enableNfcCapture(reactContext.currentActivity, forWrite = true)
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun cancelProgramMode(promise: Promise) {
    programArmed = false
    // If nothing was listening, cancelling just disarms and leaves capture as it is.
    if (listening) {
      mainHandler.post { enableNfcCapture(reactContext.currentActivity) }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun consumePendingTag(promise: Promise) {
    val uid = NfcAttendanceNative.consumePendingUid(reactContext)
    // A blank UID is reported as null, the same as no pending tag.
    if (uid.isNullOrBlank()) promise.resolve(null) else promise.resolve(uid)
  }

  @ReactMethod
  fun markSuccess(promise: Promise) {
    NfcAttendanceNative.markJsSuccess(reactContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun wasJustHandledNatively(uid: String?, promise: Promise) {
    // A null uid is checked as "".
    promise.resolve(NfcAttendanceNative.wasJustHandledNatively(reactContext, uid ?: ""))
  }

  /**
   * No-op, so JS event-emitter subscriptions have a method to call on this module.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  override fun onHostResume() {
    // On resume, capture comes back in the mode that was active: write when program mode is still
    // armed, otherwise read.
    if (listening) {
      mainHandler.post { enableNfcCapture(reactContext.currentActivity, forWrite = programArmed) }
    }
  }

  override fun onHostPause() {
    // Pausing turns capture off but keeps listening and programArmed, so onHostResume can restore
    // capture.
    mainHandler.post { disableNfcCapture(reactContext.currentActivity) }
  }

  override fun onHostDestroy() {
    listening = false
    programArmed = false
    mainHandler.post { disableNfcCapture(reactContext.currentActivity) }
  }

  /**
   * Called by reader mode only. Tags delivered through foreground dispatch go to the activity
   * instead.
   */
  override fun onTagDiscovered(tag: Tag?) {
    if (tag == null) return
    handleTag(tag)
  }

  private fun handleTag(tag: Tag) {
    try {
      // Tags whose id yields no formatted UID are dropped without emitting an event.
      val uid = NfcAttendanceNative.formatUid(tag.id) ?: return
      Log.i(TAG, "tag uid=$uid program=$programArmed")
      if (programArmed) {
        // Disarmed before writing, so the next tag after this one is reported as a read.
        programArmed = false
        // A write that throws is reported as ok=false instead of aborting the event.
        val ok = try {
          NfcAttendanceNative.writeOxinNdef(tag)
        } catch (_: Exception) {
          false
        }
        val params = Arguments.createMap()
        params.putString("uid", uid)
        params.putBoolean("ok", ok)
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit("oxinNfcProgramResult", params)
        // Disable write-mode reader so normal attendance reads can resume.
        mainHandler.post {
          if (listening) enableNfcCapture(reactContext.currentActivity)
        }
      } else {
        val params = Arguments.createMap()
        params.putString("uid", uid)
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit("oxinNfcTag", params)
      }
    } catch (e: Exception) {
      Log.w(TAG, "handleTag: ${e.message}")
    }
  }

  private fun enableNfcCapture(activity: Activity?, forWrite: Boolean = false) {
    // With no activity, this retries every 400 ms for as long as listening stays true. It passes
    // the same forWrite value each time.
    if (activity == null) {
      // No activity yet: retry shortly while still listening.
      mainHandler.postDelayed({
        if (listening) enableNfcCapture(reactContext.currentActivity, forWrite)
      }, 400)
      return
    }
    val nfc = adapter ?: return
    // A disabled adapter is not retried here; capture is tried again on the next resume or the
    // next JS call.
    if (!nfc.isEnabled) {
      Log.w(TAG, "NFC adapter disabled")
      return
    }
    // Write mode always prefers reader mode, even on legacy devices, and falls back to foreground
    // dispatch only if reader mode throws.
    if (forWrite) {
      if (!tryEnableReaderMode(activity, nfc, forWrite = true)) {
        tryEnableForegroundDispatch(activity, nfc)
      }
      return
    }
    // Old or low-RAM devices: use foreground dispatch instead of reader mode.
    if (LegacyDevice.isLegacyOrLowRam(activity)) {
      tryEnableForegroundDispatch(activity, nfc)
      return
    }
    if (!tryEnableReaderMode(activity, nfc, forWrite = false)) {
      tryEnableForegroundDispatch(activity, nfc)
    }
  }

  private fun tryEnableReaderMode(activity: Activity, nfc: NfcAdapter, forWrite: Boolean): Boolean {
    // Write mode leaves out FLAG_READER_SKIP_NDEF_CHECK, so the platform runs its NDEF check
    // before handing over the tag. Read mode skips that check.
    val flags = if (forWrite) {
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V
    } else {
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V or
        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }
    return try {
      val opts = Bundle().apply {
        // Asks the platform to check every 1000 ms that the tag is still in range.
        putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000)
      }
      // Success here means only that enableReaderMode did not throw; it also replaces any earlier
      // reader-mode registration for the activity.
      nfc.enableReaderMode(activity, this, flags, opts)
      useForegroundDispatch = false
      Log.i(TAG, "readerMode enabled forWrite=$forWrite")
      true
    } catch (e: Exception) {
      Log.w(TAG, "readerMode failed: ${e.message}")
      false
    }
  }

  private fun tryEnableForegroundDispatch(activity: Activity, nfc: NfcAdapter) {
    try {
      // Reader mode is turned off first, so only foreground dispatch is capturing.
      nfc.disableReaderMode(activity)
    } catch (_: Exception) {}
    try {
      // SINGLE_TOP on the same activity class makes tags arrive in the running activity's
      // onNewIntent instead of starting a new instance.
      val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On API 31 and later the PendingIntent must be mutable, because the system fills in the
        // tag extras when it fires.
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
      } else {
        PendingIntent.FLAG_UPDATE_CURRENT
      }
      val pending = PendingIntent.getActivity(activity, 0, intent, flags)
      val filters = arrayOf(
        IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
          try {
            // An NDEF filter limited to this MIME type; a malformed-type error leaves the filter
            // without a data type.
            addDataType("application/vnd.oxin.attendance")
          } catch (_: IntentFilter.MalformedMimeTypeException) {}
        },
        IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
        IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
      )
      // Each inner array holds a single technology, and a tag matches if it supports any one of
      // them.
      val techLists = arrayOf(
        arrayOf(NfcA::class.java.name),
        arrayOf(NfcB::class.java.name),
        arrayOf(NfcF::class.java.name),
        arrayOf(NfcV::class.java.name),
        arrayOf(IsoDep::class.java.name),
        arrayOf(MifareClassic::class.java.name),
        arrayOf(MifareUltralight::class.java.name),
        arrayOf(Ndef::class.java.name),
        arrayOf(NdefFormatable::class.java.name),
      )
      nfc.enableForegroundDispatch(activity, pending, filters, techLists)
      useForegroundDispatch = true
      Log.i(TAG, "foregroundDispatch enabled")
    } catch (e: Exception) {
      Log.w(TAG, "foregroundDispatch failed: ${e.message}")
    }
  }

  /**
   * Both capture methods are turned off, ignoring errors from whichever one was not active. With
   * no adapter or activity, nothing is done.
   */
  private fun disableNfcCapture(activity: Activity?) {
    val nfc = adapter ?: return
    val act = activity ?: return
    try {
      nfc.disableReaderMode(act)
    } catch (_: Exception) {}
    try {
      nfc.disableForegroundDispatch(act)
    } catch (_: Exception) {}
  }

  companion object {
    private const val TAG = "NfcAttendance"
  }
}
