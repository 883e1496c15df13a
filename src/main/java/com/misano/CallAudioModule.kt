/*
 * Exposes call audio routing to React Native as promise-based methods that act on the system
 * AudioManager. startCallAudio enters communication mode with the speaker off, and stopCallAudio
 * turns the speaker off before it returns to normal mode. setSpeakerphoneOn first puts the manager
 * in communication mode if it is not already there. Every method rejects with CALL_AUDIO_ERROR
 * when an AudioManager call throws.
 */
package com.misano

import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CallAudioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "CallAudioModule"

  private fun audioManager(): AudioManager {
    return reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  }

  @ReactMethod
  fun startCallAudio(promise: Promise) {
    try {
      val am = audioManager()
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      am.isSpeakerphoneOn = false
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("CALL_AUDIO_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun stopCallAudio(promise: Promise) {
    try {
      val am = audioManager()
      am.isSpeakerphoneOn = false
      am.mode = AudioManager.MODE_NORMAL
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("CALL_AUDIO_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun setSpeakerphoneOn(on: Boolean, promise: Promise) {
    try {
      val am = audioManager()
      if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
      }
      am.isSpeakerphoneOn = on
      // Resolves with the value read back from the manager, so the caller sees the speaker state
      // that was actually applied.
      promise.resolve(am.isSpeakerphoneOn)
    } catch (e: Exception) {
      promise.reject("CALL_AUDIO_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun setMicrophoneMute(mute: Boolean, promise: Promise) {
    try {
      audioManager().isMicrophoneMute = mute
      // Resolves with the requested value, not one read back from the manager.
      promise.resolve(mute)
    } catch (e: Exception) {
      promise.reject("CALL_AUDIO_ERROR", e.message, e)
    }
  }
}
