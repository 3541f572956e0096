package com.lorrotix.nativeapp

// Default content type for list items: always null.
object ContactsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every row gets one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
