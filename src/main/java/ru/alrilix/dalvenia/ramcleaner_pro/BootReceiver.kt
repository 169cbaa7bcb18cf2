/*
 * On a broadcast, starts WidgetService with the clear request and then re-registers the periodic
 * auto-clear job. The job period comes from the saved AUTOCLEAR_PERIOD minutes, so onReceive must
 * load the preferences into the lateinit field before startJob reads them.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    val APP_PREFERENCES = "mysettings"
    lateinit var mSettings: SharedPreferences


    override fun onReceive(context: Context, intent: Intent) {
        log("on boot")
        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        val myIntent = Intent(context, WidgetService::class.java)
        myIntent.putExtra("extra", "clear")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(myIntent)
        else context.startService(myIntent)
        // Cancelling id 1 first makes the schedule below replace any earlier job with the
        // currently saved period.
        stopJob(context)
        startJob(context)
    }

    fun startJob(context: Context){
        val compBgJobService = ComponentName(context, BgJobService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Converts minutes to milliseconds: the default 60 gives 60 * 60 * 1000 = 3,600,000
            // ms.
            val defer_time = mSettings.getInt("AUTOCLEAR_PERIOD", 60) * 60 * 1000
            val info = JobInfo.Builder(1, compBgJobService).setPeriodic(defer_time.toLong()).build()
            val scheduler=context.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(info)
        }
    }

    fun stopJob(context: Context){
        //cancel the autoclear job
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            val scheduler = context.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // MainActivity schedules with the same id 1, so either side cancels the job the other
            // registered.
            scheduler.cancel(1)
        }

    }

    fun log(msg: String) = Log.d("d", "### RAM Pro$msg")

}
