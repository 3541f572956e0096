/*
 * Posts one high-priority notification per chat peer on a single channel and cancels it by the
 * same derived id. show first checks permission through IncomingCallNotifier.canPost, creates the
 * channel, and builds an intent that opens that chat. It reports false instead of throwing when
 * posting is not allowed.
 */
package com.lorrotix.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object ChatMessageNotifier {
    const val CHANNEL_ID = "chat_messages_native_v1"

    fun createChannel(context: Context) {
        // Notification channels exist only from API 26; on older versions the builder's priority
        // setting is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.chat_messages),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = context.getString(R.string.chat_messages_description) }
        manager.createNotificationChannel(channel)
    }

    /** One notification per chat, replaced by the newest message; returns false when not allowed. */
    fun show(context: Context, peerId: String, senderName: String, text: String): Boolean {
        if (!IncomingCallNotifier.canPost(context)) return false
        createChannel(context)
        // Using the notification id as request code gives each chat its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras for a repeated peer.
        val open = PendingIntent.getActivity(
            context,
            notificationId(peerId),
            MainActivity.chatIntent(context, peerId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_message)
            .setContentTitle(senderName)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        return try {
            NotificationManagerCompat.from(context).notify(notificationId(peerId), notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Uses the same id as show: the hash's sign bit is cleared and it is reduced modulo 10 000, so
     * a hash of -5 becomes 2147483643, remainder 3643, id 83643; peers with equal remainders share
     * one slot.
     */
    fun cancel(context: Context, peerId: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(peerId))
    }

    // 80000..89999, apart from the incoming-call ids.
    private fun notificationId(peerId: String): Int = 80_000 + (peerId.hashCode() and Int.MAX_VALUE) % 10_000
}
