/*
 * Turns a notification's Approve or Reject action into an authenticated POST against the mission
 * or leave API and reports the outcome as a new notification. onReceive validates the extras and
 * the stored base URL and token, cancels the source notification, and chooses the endpoint from
 * kind and decision. It then sends the request on OkHttp's background thread while goAsync keeps
 * the broadcast alive. Both callbacks end in showResult and then finish, which is the order that
 * releases the broadcast.
 */
package com.misano

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Handles Approve / Reject actions from inbox notifications.
 *
 * Calls the mission or leave endpoint with the stored token and shows a
 * follow-up notification with the result. Approve sends an empty body;
 * reject sends a generic "rejected via notification" reason.
 */
class InboxActionReceiver : BroadcastReceiver() {

  /**
   * These extras must be set by whoever builds the action intent. One OkHttp client is shared by
   * every broadcast in the process.
   */
  companion object {
    const val ACTION = "com.misano.INBOX_ACTION"
    const val EXTRA_KIND = "kind" // "mission" | "leave"
    const val EXTRA_REQUEST_ID = "requestId"
    const val EXTRA_DECISION = "decision" // "approve" | "reject"
    const val EXTRA_NOTIF_ID = "notifId"
    private const val TAG = "InboxAction"
    private val http = OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .build()
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION) return
    val ctx = context.applicationContext
    // If any required extra is missing, the receiver returns without a request or any
    // notification.
    val kind = intent.getStringExtra(EXTRA_KIND) ?: return
    val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: return
    val decision = intent.getStringExtra(EXTRA_DECISION) ?: return
    // A missing notifId yields -1, which later skips the cancel.
    val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)

    // A trailing slash is dropped, so a base "B/" becomes "B" and paths join with a single slash.
    val baseUrl = AttendanceNativePrefs.getBaseUrl(ctx).trim().removeSuffix("/")
    val token = AttendanceNativePrefs.getToken(ctx)
    // Without credentials the source notification is left in place, because the cancel happens
    // only after this check.
    if (baseUrl.isEmpty() || token.isEmpty()) {
      Log.w(TAG, "no baseUrl/token; cannot act")
      return
    }

    // Optimistically dismiss the inbox notification — the user just acted.
    if (notifId > 0) {
      (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notifId)
    }

    // Any decision other than exactly "approve" is handled as a reject.
    val isApprove = decision == "approve"
    // For example, kind "leave", decision "reject" and id "42" give
    // "B/leave/api/v1/requests/42/reject". An unknown kind returns with no request sent, after the
    // notification has already been cancelled.
    val url = when (kind) {
      "mission" -> if (isApprove) "$baseUrl/attendance/api/v1/missions/$requestId/approve-manager"
                   else "$baseUrl/attendance/api/v1/missions/$requestId/reject"
      "leave" ->   if (isApprove) "$baseUrl/leave/api/v1/requests/$requestId/approve"
                   else "$baseUrl/leave/api/v1/requests/$requestId/reject"
      else -> return
    }

    val bodyJson = if (isApprove) JSONObject() // approve sends an empty object
    else JSONObject().put(
      "reason",
      AppLocale.getString(ctx, R.string.inbox_action_rejected_via_notification),
    )

    val req = Request.Builder()
      .url(url)
      .post(bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull()))
      .header("Authorization", "Bearer $token")
      .header("Content-Type", "application/json")
      .build()

    // goAsync lets onReceive return while the call runs. Each callback path must call finish once
    // to release the broadcast.
    val pending = goAsync()
    http.newCall(req).enqueue(object : Callback {
      // Timeouts, connection failures and cancelled calls arrive here as IOException, and all of
      // them show the generic network-error text.
      override fun onFailure(call: Call, e: IOException) {
        Log.w(TAG, "inbox action failed: ${e.message}")
        showResult(ctx, ok = false,
          text = AppLocale.getString(ctx, R.string.inbox_action_network_error))
        pending.finish()
      }
      override fun onResponse(call: Call, response: Response) {
        // isSuccessful is true only for 2xx status codes.
        val ok = response.isSuccessful
        var errMsg = ""
        try {
          // The body is read inside the try, so a non-JSON error body just leaves errMsg empty.
          val text = response.body?.string().orEmpty()
          if (!ok && text.isNotBlank()) {
            val o = JSONObject(text)
            // "error" is preferred and "message" is the fallback, so {"message":"x"} yields "x".
            errMsg = o.optString("error", o.optString("message", ""))
          }
        } catch (_: Exception) { /* ignore parse errors */ }
        response.close()
        // On success the text depends on the decision. On failure the server's message is shown if
        // there is one, otherwise a generic failure text.
        val msg = when {
          ok -> AppLocale.getString(
            ctx,
            if (isApprove) R.string.inbox_action_approved else R.string.inbox_action_rejected,
          )
          errMsg.isNotBlank() -> errMsg
          else -> AppLocale.getString(ctx, R.string.inbox_action_failed)
        }
        showResult(ctx, ok, msg)
        pending.finish()
      }
    })
  }

  /**
   * Exceptions are caught here so that the callers still reach pending.finish().
   */
  private fun showResult(ctx: Context, ok: Boolean, text: String) {
    try {
      PageNotificationHelper.show(
        ctx,
        AppLocale.getString(ctx, if (ok) R.string.inbox_action_done_title else R.string.inbox_action_failed_title),
        text,
      )
    } catch (e: Exception) {
      Log.e(TAG, "showResult failed", e)
    }
  }
}
