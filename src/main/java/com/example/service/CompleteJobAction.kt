/*
 * Marks the print job completed, logging instead of propagating any exception that completion
 * throws.
 */
package com.example.service

import android.printservice.PrintJob
import android.util.Log

internal class CompleteJobAction(private val printJob: PrintJob) {
    operator fun invoke() {
        try {
            printJob.complete()
        } catch (e: Exception) {
            Log.w("RawBTPrintService", "Could not complete printJob", e)
        }
    }
}
