/*
 * A mapper that ignores its argument and returns null for any item.
 */
package com.lorrotix.nativeapp

internal object NullItemMapper : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
