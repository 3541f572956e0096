package com.lorrotix.nativeapp

// Default content type for list items: always null.
object UserManagementNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every row gets one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
