/*
 * Shows a full-screen incoming-call prompt that can appear over the lock screen and wake the
 * display, built entirely from intent extras. readIntent copies the extras into fields; the caller
 * name and video flag are Compose state, so a later intent delivered through onNewIntent redraws
 * the open screen. Accepting cancels the call's notification, opens MainActivity with the call
 * data and closes this screen; declining cancels the notification and reports to the application's
 * repository. An intent whose accept extra is true skips the prompt and accepts at once.
 */
package com.lorrotix.nativeapp

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class IncomingCallActivity : ComponentActivity() {
    /**
     * Not shown on screen, so plain fields; both become empty strings when the extra is missing.
     */
    private var callId = ""
    private var callerId = ""
    /**
     * Backed by mutableStateOf so the setContent lambda recomposes when readIntent changes them.
     */
    private var callerName by mutableStateOf("Собеседник")
    private var withVideo by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27; older devices get just the
        // keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must run before accept, which reads the fields it fills.
        readIntent(intent)
        if (intent.getBooleanExtra(IncomingCallNotifier.EXTRA_ACCEPT, false)) {
            accept()
            // Returning skips setContent, since accept has already called finish.
            return
        }
        setContent {
            IncomingCallUi(
                callerName = callerName,
                withVideo = withVideo,
                onAccept = ::accept,
                onDecline = ::decline
            )
        }
    }

    /**
     * A second launch lands here, so the call fields are re-read from the newest intent and the
     * screen shows them. An "accept" extra hands the call off just as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see the newest extras.
        setIntent(intent)
        readIntent(intent)
        if (intent.getBooleanExtra(IncomingCallNotifier.EXTRA_ACCEPT, false)) {
            accept()
        }
    }

    private fun readIntent(value: Intent) {
        callId = value.getStringExtra(IncomingCallNotifier.EXTRA_CALL_ID).orEmpty()
        callerId = value.getStringExtra(IncomingCallNotifier.EXTRA_CALLER_ID).orEmpty()
        // A missing or blank name, such as "  ", falls back to the same default as the field.
        callerName = value.getStringExtra(IncomingCallNotifier.EXTRA_CALLER_NAME).orEmpty().ifBlank { "Собеседник" }
        // A missing extra counts as a video call.
        withVideo = value.getBooleanExtra(IncomingCallNotifier.EXTRA_WITH_VIDEO, true)
    }

    private fun accept() {
        IncomingCallNotifier.cancel(this, callId)
        startActivity(MainActivity.intent(this, callId, callerId, callerName, withVideo, true))
        // Finishing removes the prompt so Back from MainActivity does not return to it.
        finish()
    }

    private fun decline() {
        // The notification is cancelled before the decline is reported, just as in accept.
        IncomingCallNotifier.cancel(this, callId)
        (application as LorroTixApplication).repository.declineFromNotification(callId)
        finish()
    }

    companion object {
        fun intent(
            context: Context,
            callId: String,
            callerId: String,
            callerName: String,
            withVideo: Boolean,
            accept: Boolean
        ) = Intent(context, IncomingCallActivity::class.java).apply {
            // With SINGLE_TOP, a launch while this screen is on top goes to onNewIntent instead of
            // creating a second instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(IncomingCallNotifier.EXTRA_CALL_ID, callId)
            putExtra(IncomingCallNotifier.EXTRA_CALLER_ID, callerId)
            putExtra(IncomingCallNotifier.EXTRA_CALLER_NAME, callerName)
            putExtra(IncomingCallNotifier.EXTRA_WITH_VIDEO, withVideo)
            putExtra(IncomingCallNotifier.EXTRA_ACCEPT, accept)
        }
    }
}

/**
 * Stateless: it only renders the values and callbacks passed in, and the headline wording follows
 * withVideo.
 */
@Composable
private fun IncomingCallUi(
    callerName: String,
    withVideo: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // safeDrawingPadding keeps content clear of system bars and cutouts before the extra
            // 32dp.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (withVideo) "Входящий видеозвонок" else "Входящий аудиозвонок",
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(
                    text = callerName,
                    style = MaterialTheme.typography.displaySmall,
                    modifier = Modifier.padding(vertical = 32.dp)
                )
                // Decline is placed left of accept, and both labels come from
                // IncomingCallComposables.
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Button(onClick = onDecline, content = IncomingCallComposables.declineLabel)
                    Button(onClick = onAccept, content = IncomingCallComposables.acceptLabel)
                }
            }
        }
    }
}
