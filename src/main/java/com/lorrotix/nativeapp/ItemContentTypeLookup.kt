/*
 * Maps an index to its item's content type; an invalid index throws.
 */
package com.lorrotix.nativeapp

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
