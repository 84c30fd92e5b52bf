package com.example.dmg

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Runs OfflineSyncWorker through WorkManager. A run asked for while one is queued or running
 * follows it, so rows queued meanwhile are replayed too.
 */
object OfflineSyncScheduler {
    private const val WORK_NAME = "offline_sync"

    fun schedule(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<OfflineSyncWorker>().build()
        )
    }
}
