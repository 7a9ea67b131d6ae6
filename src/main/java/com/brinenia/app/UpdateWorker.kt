package com.brinenia.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException

internal class UpdateWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        Updates.fetch(applicationContext)
        Result.success()
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not recorded as a failed update.
        throw error
    } catch (error: Exception) {
        Updates.setStatus(applicationContext, "Не удалось обновить: ${error.message ?: "нет связи"}")
        // Only I/O errors retry, while runAttemptCount is below 3; other errors fail at once.
        if (error is IOException && runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
