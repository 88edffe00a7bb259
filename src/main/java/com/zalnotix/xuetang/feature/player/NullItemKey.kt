/*
 * Key function that returns null for every item, whatever it is.
 */
package com.zalnotix.xuetang.feature.player

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
