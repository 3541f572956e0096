package com.lorrotix.nativeapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcast actions are ignored.
        if (intent.action != ACTION_DECLINE) return
        // A missing callId becomes an empty string; both steps below still run with it.
        val callId = intent.getStringExtra(IncomingCallNotifier.EXTRA_CALL_ID).orEmpty()
        IncomingCallNotifier.cancel(context, callId)
        val repository = (context.applicationContext as LorroTixApplication).repository
        repository.declineFromNotification(callId)
    }

    companion object {
        const val ACTION_DECLINE = "com.lorrotix.nativeapp.DECLINE_CALL"
    }
}
