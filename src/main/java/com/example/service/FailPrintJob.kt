package com.example.service

import android.printservice.PrintJob

/**
 * Fails the print job with the exception's message, ignoring any error while doing so.
 */
fun PrintJob.failSafely(e: Exception): Any =
    try { fail("Error: ${e.localizedMessage}") } catch (ex: Exception) { Unit }
