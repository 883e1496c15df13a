/*
 * Records microphone audio into an M4A file in the app cache, and on stop hands it back to
 * JavaScript as base64. The fields recorder and outputFile are the only state: start fills them,
 * and stop, cancel and invalidate clear them. stop only works after a successful start; otherwise
 * it rejects with "not recording". stopInternal does the shared teardown and swallows every error,
 * so it can run from catch blocks and repeat calls without throwing again.
 */
package com.misano

import android.media.MediaRecorder
import android.os.Build
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.io.File

/**
 * Tap-to-record voice capture.
 * Records mono 16 kHz AAC M4A; returns base64.
 */
class FarmVoiceModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * recorder and outputFile are set together only after start succeeds and are cleared together,
   * so both non-null means a recording is running.
   */
  private var recorder: MediaRecorder? = null
  private var outputFile: File? = null

  override fun getName(): String = "FarmVoiceRecorder"

  @ReactMethod
  fun start(promise: Promise) {
    try {
      // Any earlier recording is released and its file deleted first, so a repeated start never
      // leaves a second recorder holding the microphone.
      stopInternal(deleteFile = true)

      val ctx = reactApplicationContext
      val dir = ctx.cacheDir
      // The millisecond timestamp gives each recording a distinct file name.
      val file = File(dir, "farm_voice_${System.currentTimeMillis()}.m4a")

      // API 31 and later use the constructor that takes a Context; older versions only have the
      // deprecated no-argument one.
      val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(ctx)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }.apply {
        // MediaRecorder needs the source set before the output format, and the format before the
        // encoder and its settings; any other order throws IllegalStateException.
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(96000)
        setAudioSamplingRate(16000)
        setAudioChannels(1)
        setOutputFile(file.absolutePath)
      }

      // The fields are assigned before prepare and start, so a failure there is released and its
      // file deleted by the cleanup in the catch.
      recorder = mr
      outputFile = file
      mr.prepare()
      mr.start()
      promise.resolve(file.absolutePath)
    } catch (e: Exception) {
      stopInternal(deleteFile = true)
      promise.reject("FARM_VOICE_START", e.message ?: "start failed", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      val file = outputFile
      val mr = recorder
      if (mr == null || file == null) {
        promise.reject("FARM_VOICE_STOP", "not recording")
        return
      }

      try {
        // MediaRecorder.stop throws RuntimeException when no valid data was captured; the
        // file-size check below makes the final call instead.
        mr.stop()
      } catch (_: RuntimeException) {
        // stop called too soon — ignore and still read file
      }

      try {
        mr.reset()
        mr.release()
      } catch (_: Exception) {
      }
      recorder = null
      outputFile = null

      // Anything under 64 bytes counts as empty. For example, a 40-byte file is deleted and
      // rejected with FARM_VOICE_EMPTY.
      if (!file.exists() || file.length() < 64L) {
        file.delete()
        promise.reject("FARM_VOICE_EMPTY", "empty recording")
        return
      }

      val bytes = file.readBytes()
      // NO_WRAP produces one line with no embedded newlines.
      val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
      file.delete()

      val out: WritableMap = Arguments.createMap()
      out.putString("audioBase64", b64)
      out.putString("format", "m4a")
      // This is the raw file size, not the base64 length, which is about 4/3 as long: 3000 bytes
      // become 4000 characters.
      out.putDouble("bytes", bytes.size.toDouble())
      promise.resolve(out)
    } catch (e: Exception) {
      stopInternal(deleteFile = true)
      promise.reject("FARM_VOICE_STOP", e.message ?: "stop failed", e)
    }
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    try {
      stopInternal(deleteFile = true)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("FARM_VOICE_CANCEL", e.message ?: "cancel failed", e)
    }
  }

  /**
   * With no recorder this only clears the fields and, when deleteFile is true, removes outputFile.
   */
  private fun stopInternal(deleteFile: Boolean) {
    try {
      recorder?.let {
        try {
          it.stop()
        } catch (_: Exception) {
        }
        it.reset()
        it.release()
      }
    } catch (_: Exception) {
    }
    recorder = null
    if (deleteFile) {
      try {
        outputFile?.delete()
      } catch (_: Exception) {
      }
    }
    outputFile = null
  }

  /**
   * Runs when the React context is torn down, so the microphone is released and the unsent file
   * deleted.
   */
  override fun invalidate() {
    stopInternal(deleteFile = true)
    super.invalidate()
  }
}
