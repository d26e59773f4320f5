/*
 * Returns a duplicated descriptor for the job's document data, or null when there is none.
 */
package com.example.service

import android.os.ParcelFileDescriptor
import android.printservice.PrintJob

internal class DocumentDescriptorFetcher(private val printJob: PrintJob) {
    operator fun invoke(): ParcelFileDescriptor? {
        return printJob.document?.data?.dup()
    }
}
