package app.weldenia.dvr

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.weldenia.data.dvr.Recording
import java.util.concurrent.TimeUnit

/** Programme (et annule) l'enregistrement d'un flux via WorkManager, un travail unique par id. */
object RecordingScheduler {

    /** Starts [RecordingWorker] at rec.startMillis, or at once when that time is already past. */
    fun schedule(context: Context, rec: Recording) {
        val delay = (rec.startMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        val request = OneTimeWorkRequestBuilder<RecordingWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(RecordingWorker.KEY_ID to rec.id))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(workName(rec.id), ExistingWorkPolicy.REPLACE, request)
    }

    fun cancel(context: Context, id: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(id))
    }

    private fun workName(id: String) = "recording-$id"
}
