/*
 * Keeps an unread count and a first-poll flag in a small key=value text file so they persist
 * between runs. Getters scan every line, and any failure falls back to 0 or false. Each
 * single-value setter reads the other value back before rewriting both lines, while setState
 * writes both at once.
 */
package com.misano

import android.content.Context
import java.io.File

/**
 * ذخیره state برای Polling پیج در فایل تا بین اجراها حفظ شود.
 */
object PagePollState {
    private const val FILENAME = "page_poll_state.txt"
    private const val KEY_LAST = "lastUnreadCount"
    private const val KEY_FIRST = "firstPollDone"

    private fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILENAME)

    fun getLastUnreadCount(context: Context): Int {
        return try {
            val f = file(context)
            if (!f.exists()) return 0
            f.readText()
                .lineSequence()
                .map { it.split("=", limit = 2) }
                .filter { it.size == 2 }
                .forEach { (k, v) ->
                    if (k.trim() == KEY_LAST) return v.trim().toIntOrNull() ?: 0
                }
            0
        } catch (_: Exception) { 0 }
    }

    fun setLastUnreadCount(context: Context, count: Int) {
        try {
            // The first-poll flag is read back first, because writeText replaces the whole file.
            file(context).writeText("$KEY_LAST=$count\n$KEY_FIRST=${getFirstPollDone(context)}\n")
        } catch (_: Exception) { }
    }

    fun getFirstPollDone(context: Context): Boolean {
        return try {
            val f = file(context)
            if (!f.exists()) return false
            // آخرین مقدار ثبت‌شده برای کلید معتبر است
            var done = false
            // Unlike getLastUnreadCount, this scan lets a later matching line override an earlier
            // one.
            f.readText()
                .lineSequence()
                .map { it.split("=", limit = 2) }
                .filter { it.size == 2 }
                .forEach { (k, v) ->
                    if (k.trim() == KEY_FIRST) done = v.trim() == "true"
                }
            done
        } catch (_: Exception) { false }
    }

    fun setFirstPollDone(context: Context, done: Boolean) {
        try {
            file(context).writeText("$KEY_LAST=${getLastUnreadCount(context)}\n$KEY_FIRST=$done\n")
        } catch (_: Exception) { }
    }

    /** هر دو مقدار state را با هم می‌نویسد */
    fun setState(context: Context, lastUnreadCount: Int, firstPollDone: Boolean) {
        try {
            // Writes both keys at once without reading the file first, so the stored values are
            // exactly the arguments.
            file(context).writeText("$KEY_LAST=$lastUnreadCount\n$KEY_FIRST=$firstPollDone\n")
        } catch (_: Exception) { }
    }
}
