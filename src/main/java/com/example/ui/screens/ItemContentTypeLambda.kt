/*
 * Looks up the job at an index and returns that job's content type.
 */
package com.example.ui.screens

import com.example.model.PrintJob

private class ItemContentTypeLambda(
    private val contentType: (PrintJob) -> Any?,
    private val items: List<PrintJob>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }

}
