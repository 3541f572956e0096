/*
 * Orders chat messages by createdAt ascending, and compareValues places a null createdAt first.
 */
package com.lorrotix.nativeapp

import java.util.Comparator

internal class ReceivePushMessageCreatedAtComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
