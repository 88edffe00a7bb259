/*
 * Key function that returns null for every argument.
 */
package com.zalnotix.xuetang.feature.home

class NoGridItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
