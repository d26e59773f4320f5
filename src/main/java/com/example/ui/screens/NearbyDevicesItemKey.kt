/*
 * Returns key(items[index]); an out-of-range index throws before key runs.
 */
package com.example.ui.screens

class NearbyDevicesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
