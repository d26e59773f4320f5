/*
 * Duplicates the job's document descriptor via a null-safe chain, so an absent document or data
 * returns null.
 */
package com.example.service

import android.os.ParcelFileDescriptor
import android.printservice.PrintJob

/**
 * Returns a duplicate of the job's document data, or null if there is none.
 */
fun PrintJob.duplicatePfd(): ParcelFileDescriptor? {
    return this.document?.data?.dup()
}
