/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.example.ui.screens

private val NullContentType: (Any?) -> Nothing? = { _: Any? ->
    null
}
