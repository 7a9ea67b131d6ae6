package com.brinenia.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Records that the recovery work ran and starts delivery again.
 */
class DeliveryRecoveryWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // Recorded before starting delivery, so the run is still noted if startDelivery throws.
        DeliveryRecovery.workerRan(applicationContext)
        startDelivery(applicationContext)
        return Result.success()
    }
}
