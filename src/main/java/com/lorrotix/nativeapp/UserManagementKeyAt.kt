/*
 * Resolves an index to the key of the person stored there.
 */
package com.lorrotix.nativeapp

class UserManagementKeyAt(
    private val key: Function1<Person, Any>,
    private val items: List<Person>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
