/*
 * Returns key(items[index]); an index outside items throws before key is called.
 */
package com.example.ui.screens

class PairedDevicesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
