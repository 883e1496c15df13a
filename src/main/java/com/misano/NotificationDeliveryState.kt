/*
 * Stores a string cursor and a bootstrapped flag as two key=value lines in a text file under the
 * app's files directory. Each read parses the whole file, and each write rewrites both lines. A
 * failed read yields an empty cursor and false, and a failed write is silently dropped. advance
 * keeps the stored flag while bootstrap forces it to true, and a null cursor in either one keeps
 * the stored cursor.
 */
package com.misano

import android.content.Context
import java.io.File

/**
 * Cursor و وضعیت bootstrapped اعلان‌ها که در یک فایل متنی ذخیره می‌شود.
 */
object NotificationDeliveryState {
    private const val FILENAME = "notification_delivery_state_v1.txt"

    private fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILENAME)

    private fun read(context: Context): Pair<String, Boolean> {
        return try {
            val f = file(context)
            val lines = if (f.exists()) f.readLines() else emptyList()
            // The first line with the prefix wins, and a missing line or missing file gives an
            // empty cursor.
            val cursor = lines.firstOrNull { it.startsWith("cursor=") }?.removePrefix("cursor=").orEmpty()
            // Only the exact text "true" counts, so a missing line or any other value reads as
            // false.
            val bootstrapped = lines.firstOrNull { it.startsWith("bootstrapped=") }
                ?.removePrefix("bootstrapped=") == "true"
            cursor to bootstrapped
        } catch (_: Exception) {
            "" to false
        }
    }

    private fun write(context: Context, cursor: String? = null, bootstrapped: Boolean) {
        try {
            // The stored cursor is read first so that a null argument writes it back unchanged,
            // e.g. stored "abc" and cursor null gives "cursor=abc".
            val current = read(context).first
            file(context).writeText(
                "cursor=${cursor ?: current}\nbootstrapped=$bootstrapped\n",
            )
        } catch (_: Exception) {
        }
    }

    fun cursor(context: Context): String = read(context).first

    fun isBootstrapped(context: Context): Boolean = read(context).second

    fun advance(context: Context, cursor: String?) {
        write(context, cursor = cursor, bootstrapped = isBootstrapped(context))
    }

    /** ثبت cursor و فعال کردن حالت bootstrapped */
    fun bootstrap(context: Context, cursor: String?) {
        write(context, cursor = cursor, bootstrapped = true)
    }
}
