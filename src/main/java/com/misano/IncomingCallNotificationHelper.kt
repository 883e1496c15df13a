package com.misano

import android.app.NotificationManager
import android.content.Context

/** The incoming-call notification, posted under one fixed id. */
object IncomingCallNotificationHelper {
  const val NOTIFICATION_ID = 9020

  fun cancel(context: Context) {
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFICATION_ID)
  }
}
