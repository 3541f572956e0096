/*
 * Hosts the Compose UI and routes chat, incoming-call and install-status intents to the shared
 * repository. Intents arrive through onCreate on a fresh start, or through onNewIntent when the
 * single-top instance is reused. processIntent hands every intent to all three repository
 * handlers. onStart and onStop keep the application's mainActivityVisible flag in step, and resume
 * and stop also trigger repository work.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    /**
     * The launcher is a field because launchers must be registered before the activity starts. Its
     * result callback is empty, so a refused permission is not handled here.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    private val repository
        get() = (application as LorroTixApplication).repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LorroTixApp(repository) }
        // Handles the intent that created the activity; later intents reach onNewIntent through
        // SINGLE_TOP.
        // A recreated activity (configuration change, restored task) has handled its intent already.
        if (savedInstanceState == null) processIntent(intent)
        // This runs on every creation, recreations included, so permissions not yet granted are
        // asked for again.
        requestCallPermissions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent, not the one that first started
        // the activity.
        setIntent(intent)
        processIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        (application as LorroTixApplication).mainActivityVisible = true
    }

    override fun onStop() {
        (application as LorroTixApplication).mainActivityVisible = false
        repository.flushDiagnostics()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        repository.resumePendingUpdate()
        repository.ensureAuthenticated()
    }

    private fun processIntent(value: Intent) {
        // Every handler gets every intent, and absent extras come back as null. So a chat intent
        // passes null call fields, and a call intent passes a null peer id.
        repository.handleChatIntent(value.getStringExtra(EXTRA_CHAT_PEER_ID))
        repository.handleIncomingIntent(
            callId = value.getStringExtra(IncomingCallNotifier.EXTRA_CALL_ID),
            callerId = value.getStringExtra(IncomingCallNotifier.EXTRA_CALLER_ID),
            callerName = value.getStringExtra(IncomingCallNotifier.EXTRA_CALLER_NAME),
            withVideo = value.getBooleanExtra(IncomingCallNotifier.EXTRA_WITH_VIDEO, true),
            accepted = value.getBooleanExtra(IncomingCallNotifier.EXTRA_ACCEPT, false),
        )
        repository.handleInstallStatus(value)
    }

    private fun requestCallPermissions() {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(needed.toTypedArray())
    }

    companion object {
        const val EXTRA_CHAT_PEER_ID = "chatPeerId"

        fun intent(
            context: Context,
            callId: String,
            callerId: String,
            callerName: String,
            withVideo: Boolean,
            accept: Boolean,
        ): Intent =
            Intent(context, MainActivity::class.java).apply {
                // NEW_TASK lets a non-activity context start this. With CLEAR_TOP and SINGLE_TOP,
                // an existing instance is brought forward and gets onNewIntent instead of being
                // recreated.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(IncomingCallNotifier.EXTRA_CALL_ID, callId)
                putExtra(IncomingCallNotifier.EXTRA_CALLER_ID, callerId)
                putExtra(IncomingCallNotifier.EXTRA_CALLER_NAME, callerName)
                putExtra(IncomingCallNotifier.EXTRA_WITH_VIDEO, withVideo)
                putExtra(IncomingCallNotifier.EXTRA_ACCEPT, accept)
            }

        fun chatIntent(context: Context, peerId: String): Intent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_CHAT_PEER_ID, peerId)
            }
    }
}
