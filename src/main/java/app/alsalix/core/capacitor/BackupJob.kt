package app.alsalix.core.capacitor

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs the daily automatic backup in the background. The core decides
 *  whether a backup is due. */
class BackupJob : JobService() {
    private val worker = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        worker.execute {
            // runCatching turns an exception from the core into a failure result, so jobFinished
            // below is still reached and the worker thread survives.
            val outcome = runCatching { run(applicationContext) }
            outcome.onSuccess { status ->
                Log.i(TAG, if (status == "null") "no backup due" else "backed up")
            }
            outcome.onFailure { cause -> Log.w(TAG, "daily backup failed", cause) }
            // A failure asks the scheduler to retry.
            jobFinished(params, outcome.isFailure)
        }
        // True keeps the job open until jobFinished is called from the worker thread.
        return true
    }

    /**
     * True asks the scheduler to run the job again when the system stops it before it finishes.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        // A pass already running on the worker finishes, but no new task is accepted.
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 40631
        private const val TAG = "PulseBackup"

        /** One automatic pass: the core decides what is due. Returns "null"
         *  when nothing ran. */
        fun run(context: Context): String {
            // The destination goes to the core as JSON, e.g. {"kind":"folder","path":"<backup
            // folder>"}.
            val destination =
                JSONObject()
                    .put("kind", "folder")
                    .put("path", PulseBackup.folder(context).absolutePath)
            return PulseCoreHolder
                .get(context)
                .autoBackup(
                    destination.toString(),
                    PulseBackup.staging(context).absolutePath,
                    PulseMedia.dir(context).absolutePath,
                    false,
                )
        }

        /** Schedules or cancels the daily job, run only while charging. */
        fun schedule(
            context: Context,
            on: Boolean,
        ) {
            val jobs =
                context.getSystemService(JobScheduler::class.java)
                    ?: return
            if (!on) {
                jobs.cancel(JOB_ID)
                return
            }
            // An already pending job keeps its own schedule.
            if (jobs.getPendingJob(JOB_ID) != null) return
            val job =
                JobInfo
                    .Builder(JOB_ID, ComponentName(context, BackupJob::class.java))
                    .setPeriodic(TimeUnit.HOURS.toMillis(24), TimeUnit.HOURS.toMillis(6))
                    .setRequiresCharging(true)
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .setPersisted(true)
                    .build()
            jobs.schedule(job)
        }
    }
}
