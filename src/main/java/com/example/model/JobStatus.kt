/*
 * Records a job's outcome, with IN_PROGRESS for one not yet finished.
 */
package com.example.model

enum class JobStatus {
    SUCCESS,
    FAILED,
    IN_PROGRESS
}
