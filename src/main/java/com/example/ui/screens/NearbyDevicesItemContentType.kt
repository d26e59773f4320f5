/*
 * Returns contentType applied to items[index], which may be null; a bad index throws first.
 */
package com.example.ui.screens

class NearbyDevicesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
