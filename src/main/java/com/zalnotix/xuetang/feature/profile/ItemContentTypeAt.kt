/*
 * Maps a list index to its item's content type through the wrapped function.
 */
package com.zalnotix.xuetang.feature.profile

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
