/*
 * Posts and cancels the ringing notification for an incoming call. show checks that posting is
 * allowed and makes sure the channel exists. It then builds full-screen, accept and decline
 * pending intents from one id derived from the call id, and posts a call-style notification under
 * that id. cancel derives the same id again, so show and cancel must get the identical callId
 * string. Before Android O there are no channels, so the ringtone and vibration are set on the
 * builder instead.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

object IncomingCallNotifier {
    /**
     * MainActivity.processIntent reads these extra keys back, so renaming one breaks that handoff.
     */
    const val EXTRA_CALL_ID = "callId"
    const val EXTRA_CALLER_ID = "callerId"
    const val EXTRA_CALLER_NAME = "callerName"
    const val EXTRA_WITH_VIDEO = "withVideo"
    const val EXTRA_ACCEPT = "accept"
    const val CHANNEL_ID = "incoming_calls_native_v1"
    private const val TIMEOUT_MS = 60_000L

    fun createChannel(context: Context) {
        // Channels exist only from Android O. On earlier versions, sound and vibration come from
        // the builder in show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Re-creating an existing channel id keeps the sound, vibration and importance it was
        // first created with, so changing them here needs a new CHANNEL_ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.incoming_calls),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.incoming_calls_description)
            enableVibration(true)
            // The pattern starts at once, then buzzes 700 ms and pauses 350 ms, giving three
            // buzzes in all.
            vibrationPattern = longArrayOf(0, 700, 350, 700, 350, 700)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(ringtone, attributes)
        }
        manager.createNotificationChannel(channel)
    }

    fun show(
        context: Context,
        callId: String,
        callerId: String,
        callerName: String,
        withVideo: Boolean,
    ): Boolean {
        // When notifications are off or not granted, nothing is posted and the caller gets false.
        if (!canPost(context)) return false
        // createChannel runs on every show, so the channel exists even if it was not created at
        // startup.
        createChannel(context)
        val screenIntent =
            IncomingCallActivity.intent(context, callId, callerId, callerName, withVideo, false)
        val acceptIntent =
            IncomingCallActivity.intent(context, callId, callerId, callerName, withVideo, true)
        val declineIntent =
            Intent(context, CallActionReceiver::class.java).apply {
                action = CallActionReceiver.ACTION_DECLINE
                putExtra(EXTRA_CALL_ID, callId)
            }
        // Request codes id, id+1 and id+2 keep the three pending intents apart. Extras don't count
        // when intents are matched, so with a shared code FLAG_UPDATE_CURRENT would let the accept
        // intent overwrite the screen intent's extras.
        val id = notificationId(callId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val screenPending = PendingIntent.getActivity(context, id, screenIntent, flags)
        val acceptPending = PendingIntent.getActivity(context, id + 1, acceptIntent, flags)
        val declinePending = PendingIntent.getBroadcast(context, id + 2, declineIntent, flags)
        val caller =
            Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .build()

        // setTimeoutAfter removes the notification after TIMEOUT_MS, 60 s, if nobody acts on it.
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_call)
                .setContentTitle(
                    if (withVideo) {
                        "Входящий видеозвонок"
                    } else {
                        "Входящий аудиозвонок"
                    },
                )
                .setContentText(callerName)
                .setContentIntent(screenPending)
                .setFullScreenIntent(screenPending, true)
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        caller,
                        declinePending,
                        acceptPending,
                    ),
                )
                .addPerson(caller)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setTimeoutAfter(TIMEOUT_MS)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(longArrayOf(0, 700, 350, 700, 350, 700))
        }

        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened. FLAG_ONGOING_EVENT keeps it from being swiped away.
        val notification = builder.build().apply {
            this.flags = this.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT
        }
        // If notify throws a SecurityException, show returns false instead of throwing.
        return try {
            NotificationManagerCompat.from(context).notify(notificationId(callId), notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun cancel(context: Context, callId: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(callId))
    }

    internal fun canPost(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    // Stable per-call id in the range 70000..79999.
    private fun notificationId(callId: String): Int {
        // Masking the sign bit keeps the remainder non-negative: a hashCode of -1 becomes
        // 2147483647, giving 3647 and id 73647. Different call ids can land on the same id and
        // then replace each other's notification.
        val stable = callId.hashCode() and Int.MAX_VALUE
        return 70_000 + (stable % 10_000)
    }
}
