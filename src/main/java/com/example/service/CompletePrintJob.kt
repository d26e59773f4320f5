/*
 * Marks the print job complete; on any exception it logs a warning and returns Log.w's int
 * instead.
 */
package com.example.service

import android.printservice.PrintJob
import android.util.Log

/**
 * Completes the print job, logging a warning if that fails.
 */
fun PrintJob.completeSafely(): Any = try {
    complete()
} catch (e: Exception) {
    Log.w("RawBTPrintService", "Could not complete printJob", e)
}
