/*
 * Looks up the job at an index and returns the key of that job.
 */
package com.example.ui.screens

import com.example.model.PrintJob

private class ItemKeyLambda(
    private val key: (PrintJob) -> Any,
    private val items: List<PrintJob>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }

}
