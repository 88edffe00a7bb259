/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.zalnotix.xuetang.feature.profile

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
