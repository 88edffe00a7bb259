/*
 * Internal data class pairing a numeric id with a menu label.
 */
package com.zalnotix.xuetang.feature.profile

internal data class MenuItem(val id: Int, val label: String)
