/*
 * Runs as the periodic auto-clear job. Each time the system starts it, it asks WidgetService to
 * clear and reports the job finished at once, because the actual work happens in that service.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BgJobService : JobService() {


    override fun onStartJob(params: JobParameters?): Boolean {
        // run when job started
        Log.d("d", "### BgJobServiceJob Running ")
        val context: Context = applicationContext
        val myIntent = Intent(context, WidgetService::class.java)
        myIntent.putExtra("extra", "clear")
        // From Android 8.0 a background app must use startForegroundService, and the started
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(myIntent)
        else context.startService(myIntent)
        Log.d("d", "### BgJobService: Job finished")
        return false //false - job completed
    }
    override fun onStopJob(params: JobParameters?): Boolean {
        // run when job cancelled
        Log.d("d", "### BgJobService:Job Cancelled ")
        return false //false - job is not rescheduled
    }


}
