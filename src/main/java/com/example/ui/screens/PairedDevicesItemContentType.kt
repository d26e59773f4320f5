/*
 * Returns contentType applied to items[index], possibly null; an index outside items throws first.
 */
package com.example.ui.screens

class PairedDevicesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
