/*
 * Wraps an AppRepository as a callback that passes each update status and optional message to
 * onUpdateState.
 */
package com.lorrotix.nativeapp

internal class AppRepositoryUpdateListener(
    private val repository: AppRepository
) : (UpdateStatus, String?) -> Unit {
    override operator fun invoke(status: UpdateStatus, message: String?) {
        repository.onUpdateState(status, message)
    }
}
