/*
 * Returns null for any argument, including null, without ever reading the argument.
 */
package com.example.ui.screens

// Default content type for the list items: no item has one.
object PairedDevicesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
