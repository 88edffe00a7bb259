/*
 * Adapts a per-item key function into an index-based lookup over a fixed list.
 */
package com.zalnotix.xuetang.feature.profile

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
