/*
 * Looks up the person at an index and returns that person's content type, throwing if the index is
 * outside the list.
 */
package com.lorrotix.nativeapp

class ContactsContentTypeAt(
    private val contentType: Function1<Person, Any?>,
    private val items: List<Person>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
