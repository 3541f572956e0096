/*
 * Maps an index to its item's key; an invalid index throws.
 */
package com.lorrotix.nativeapp

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
