/*
 * Returns null for every argument, null included, and never reads it.
 */
package com.example.ui.screens

// Default content type for the list items: no item has one.
object NearbyDevicesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
