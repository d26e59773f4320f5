/*
 * Gives the caller its own duplicated descriptor of the job's document; a missing document or data
 * yields null.
 */
package com.example.service

import android.os.ParcelFileDescriptor
import android.printservice.PrintJob

/**
 * Returns a duplicate of the job's document data, or null if there is none.
 */
fun PrintJob.duplicateDocumentData(): ParcelFileDescriptor? {
    return this.document?.data?.dup()
}
