package com.lorrotix.nativeapp

/**
 * Function-typed adapter for onUpdateState; the nullable string is passed on as is.
 */
internal class AppRepositoryUpdateListener(
    private val receiver: AppRepository
) : (UpdateStatus, String?) -> Unit {
    override operator fun invoke(p0: UpdateStatus, p1: String?) {
        receiver.onUpdateState(p0, p1)
    }
}
