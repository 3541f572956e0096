/*
 * Sets up logging and both notification channels before building the repository, which services
 * reach through this application instance.
 */
package com.lorrotix.nativeapp

import android.app.Application

class LorroTixApplication : Application() {
    lateinit var repository: AppRepository
        private set

    @Volatile var mainActivityVisible = false

    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.initialize(this)
        IncomingCallNotifier.createChannel(this)
        ChatMessageNotifier.createChannel(this)
        repository = AppRepository(this)
    }
}
