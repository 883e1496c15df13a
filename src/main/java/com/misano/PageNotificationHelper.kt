/*
 * Posts high-importance "page" notifications that open the app when tapped. showApproval shows one
 * notification for each request, with approve and reject buttons that broadcast to
 * InboxActionReceiver. show reuses a single fixed notification id. Both methods build or refresh
 * the same channel before posting. A failed post is logged rather than thrown.
 */
package com.misano

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * نوتیف برای "پیج".
 */
object PageNotificationHelper {

    /**
     * Both methods share this channel. The system keeps the sound and vibration of a channel that
     * already exists, so the vibration pattern in show() takes effect only if show() is the first
     * to create the channel.
     */
    private const val CHANNEL_ID = "oxin_page_v2"
    /**
     * The fixed id makes each show() call replace the previous page notification instead of adding
     * another.
     */
    private const val NOTIFICATION_ID = 9010
    private const val NOTIFICATION_REQUEST_CODE = 9010

    /** نوتیف تایید فرم / پیج — هر درخواست جدا + دکمهٔ تایید/رد */
    fun showApproval(context: Context, title: String, body: String, kind: String, requestId: String) {
        val app = context.applicationContext
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val channel = NotificationChannel(CHANNEL_ID, AppLocale.getString(app, R.string.notification_channel_page), NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(soundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
        // The low 15 bits of the hash give 0 to 32767, which shifts into 91000 to 123767, e.g. a
        // hash of 0x12345 masks to 9029 and gives id 100029. The same requestId always maps to the
        // same notification.
        val notifId = (requestId.hashCode() and 0x7FFF) + 91000
        // Falls back to an explicit MainActivity intent when the package has no launcher intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        } ?: Intent(app, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Using notifId as the request code gives each approval its own content PendingIntent, so
        // tapping one does not reuse another request's intent.
        val openPi = PendingIntent.getActivity(app, notifId, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setContentTitle(title.ifBlank { AppLocale.getString(app, R.string.notification_channel_page) })
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_notification_location)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .addAction(0, AppLocale.getString(app, R.string.inbox_action_approve), approvalActionIntent(app, kind, requestId, notifId, "approve", notifId * 2))
            .addAction(0, AppLocale.getString(app, R.string.inbox_action_reject), approvalActionIntent(app, kind, requestId, notifId, "reject", notifId * 2 + 1))
            .build()
        try { nm.notify(notifId, notification) } catch (e: Exception) { Log.e("PageNotif", "showApproval failed", e) }
    }

    /**
     * The broadcast carries kind, requestId, decision and the notification id, so the receiver
     * gets everything from the intent alone.
     */
    private fun approvalActionIntent(
        context: Context,
        kind: String,
        requestId: String,
        notifId: Int,
        decision: String,
        requestCode: Int,
    ): PendingIntent {
        val intent = Intent(context, InboxActionReceiver::class.java).apply {
            action = "com.misano.INBOX_ACTION"
            putExtra("kind", kind)
            putExtra("requestId", requestId)
            putExtra("decision", decision)
            putExtra("notifId", notifId)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with the same request code
        // already exists.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Builds the same kind of notification as showApproval, but with a fixed id and request code
     * and no action buttons.
     */
    fun show(context: Context, title: String, body: String) {
        val app = context.applicationContext
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val channel = NotificationChannel(
            CHANNEL_ID,
            AppLocale.getString(app, R.string.notification_channel_page),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(soundUri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            enableVibration(true)
            // The pattern is 0 ms delay, then 250 ms on, 250 ms off and 250 ms on.
            setVibrationPattern(longArrayOf(0, 250, 250, 250))
        }
        nm.createNotificationChannel(channel)
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        } ?: Intent(app, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The fixed request code plus FLAG_UPDATE_CURRENT means every call reuses and refreshes
        // one content PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            app,
            NOTIFICATION_REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setContentTitle(title.ifBlank { AppLocale.getString(app, R.string.notification_channel_page) })
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_notification_location)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setOnlyAlertOnce(false)
            .build()
        try {
            nm.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e("PageNotif", "PageNotificationHelper.show failed", e)
        }
    }
}
