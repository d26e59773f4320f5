/*
 * Fails the print job with the exception's localized message after an "Error: " prefix, and
 * swallows any exception the fail call throws.
 */
package com.example.service

import android.printservice.PrintJob

internal class FailJobAction(private val printJob: PrintJob, private val e: Exception) {
    operator fun invoke() {
        try {
            printJob.fail("Error: ${e.localizedMessage}")
        } catch (ex: Exception) {
            // Ignore
        }
    }
}
