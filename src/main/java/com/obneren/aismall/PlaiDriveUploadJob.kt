/*
 * Only ever cancels the job with its fixed ID; schedule just cancels too.
 */
package com.obneren.aismall

import android.app.job.JobScheduler
import android.content.Context

object PlaiDriveUploadJob {
    private const val JOB = 3403

    fun schedule(c: Context) = cancel(c)

    fun cancel(c: Context) {
        c.getSystemService(JobScheduler::class.java).cancel(JOB)
    }
}
