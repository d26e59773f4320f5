/*
 * Exposes the job's info property as a nullable PrintJobInfo through an extension function.
 */
package com.example.service

import android.print.PrintJobInfo
import android.printservice.PrintJob

/**
 * Returns the print job's info.
 */
fun PrintJob.fetchInfo(): PrintJobInfo? {
    return this.info
}
