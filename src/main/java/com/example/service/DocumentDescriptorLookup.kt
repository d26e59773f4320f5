/*
 * Gives a duplicate of the job's document descriptor, or null if the document or its data is
 * absent.
 */
package com.example.service

import android.os.ParcelFileDescriptor
import android.printservice.PrintJob

internal class DocumentDescriptorLookup(private val printJob: PrintJob) {
    operator fun invoke(): ParcelFileDescriptor? {
        return printJob.document?.data?.dup()
    }
}
