/*
 * Keeps an OTA JS bundle and a metadata JSON file in an "ota" directory under the app's files
 * directory, and records in private shared preferences which native version code that content
 * belongs to. clearIfNativeUpdated compares the installed version code with the recorded one and
 * deletes the directory when they differ, so it needs to run before activeBundlePath is read.
 * activeBundlePath gives a path only for a bundle file larger than 1024 bytes, and readJsVersion
 * and writeMeta read and write the jsVersion held in the metadata file.
 */
package com.misano

import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Persists the downloaded JS bundle under filesDir/ota/. Cleared when the native version code changes.
 */
object OtaBundleStore {
    private const val PREFS = "oxin_ota"
    private const val KEY_NATIVE_VC = "native_vc"
    private const val DIR = "ota"
    private const val BUNDLE = "index.android.bundle"
    private const val META = "meta.json"

    fun otaDir(context: Context): File = File(context.filesDir, DIR)

    fun bundleFile(context: Context): File = File(otaDir(context), BUNDLE)

    fun metaFile(context: Context): File = File(otaDir(context), META)

    /**
     * On API 28 and above this uses longVersionCode; older releases only expose the int
     * versionCode, which is widened to Long.
     */
    fun currentNativeVersionCode(context: Context): Long {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    }

    /** Drops the stored bundle when the native version code differs from the recorded one. */
    fun clearIfNativeUpdated(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nativeVc = currentNativeVersionCode(context)
        // A missing entry reads as -1, which differs from the installed code, so the first run
        // always clears the directory and records the code.
        val stored = prefs.getLong(KEY_NATIVE_VC, -1L)
        if (stored != nativeVc) {
            clear(context)
            // The new code is stored only after clearing, and apply writes it asynchronously.
            prefs.edit().putLong(KEY_NATIVE_VC, nativeVc).apply()
        }
    }

    fun clear(context: Context) {
        // Any exception during deletion is swallowed, so a failed delete leaves whatever files
        // remain.
        runCatching { otaDir(context).deleteRecursively() }
    }

    fun activeBundlePath(context: Context): String? {
        val f = bundleFile(context)
        // A file of 1024 bytes or fewer counts as absent, so an empty or truncated download gives
        // null.
        return if (f.isFile && f.length() > 1024) f.absolutePath else null
    }

    fun readJsVersion(context: Context): Int {
        val m = metaFile(context)
        if (!m.isFile) return 0
        // Malformed JSON or a missing key gives 0, the same as having no metadata file.
        return runCatching {
            JSONObject(m.readText()).optInt("jsVersion", 0)
        }.getOrDefault(0)
    }

    fun writeMeta(context: Context, jsVersion: Int, notesFa: List<String> = emptyList()) {
        val dir = otaDir(context)
        if (!dir.exists()) dir.mkdirs()
        val json = JSONObject().apply {
            put("jsVersion", jsVersion)
            put("appliedAt", System.currentTimeMillis())
            put("notesFa", JSONArray(notesFa))
        }
        metaFile(context).writeText(json.toString())
    }
}
