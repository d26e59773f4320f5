/*
 * Returns the print job's current info object, which may be null.
 */
package com.example.service

import android.print.PrintJobInfo
import android.printservice.PrintJob

internal class JobInfoFetcher(private val printJob: PrintJob) {
    operator fun invoke(): PrintJobInfo? {
        return printJob.info
    }
}
