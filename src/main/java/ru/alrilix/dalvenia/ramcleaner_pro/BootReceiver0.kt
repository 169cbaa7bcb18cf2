/*
 * On a broadcast, asks WidgetService to start its timers, measures current RAM use and redraws
 * every placed instance of the Widget provider with the used-memory percentage. It also wires the
 * widget root so that a tap broadcasts ACTION_CLEAR back to Widget.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class BootReceiver0 : BroadcastReceiver() {
    /**
     * Divisor that turns byte counts into megabytes of 10^6 bytes.
     */
    val del: Long = (1000000)

    val ACTION_UPDATE = "com.dalvenia.alrilix.ramcleaner.ado77tgil_update"
    val ACTION_START_TIMERS = "com.dalvenia.alrilix.ramcleaner.6tsyh3whg_start_timers"
    val ACTION_CLEAR = "com.dalvenia.alrilix.ramcleaner.732grhfew8s_clear"

    var ram_before: Long = 0
        private set
    var ram_after: Long = 0
    var cleared: Long = 0


    override fun onReceive(context: Context, intent: Intent?) {

        //start timers
        val myIntent = Intent(context, WidgetService::class.java)
        myIntent.action = ACTION_START_TIMERS
        context.startService(myIntent)

        val memoryInfo = ActivityManager.MemoryInfo()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)
        // Used memory is total minus available, both already converted to megabytes.
        var ram_max = memoryInfo.totalMem / del
        ram_after = ram_max - memoryInfo.availMem / del
        this.cleared = this.ram_before - this.ram_after
        // The difference is clamped so that a rise in usage never reports a negative amount
        // cleared.
        if (this.cleared < 0) {
            this.cleared = 0
        }

        val mAppWidgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(context.packageName, R.layout.widget)
        val mComponentName = ComponentName(context, Widget::class.java)


        // Multiplying before dividing keeps integer precision: 3000 MB used of 4000 MB gives
        // 300000 / 4000 = 75.
        val percent = (ram_after * 100 / ram_max).toInt()
        val ram_text = "$percent %"
        views.setTextViewText(R.id.tv1, ram_text)

        val clearIntent = Intent(context, Widget::class.java)
        clearIntent.action = ACTION_CLEAR
        clearIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, clearIntent, 0)
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

        // Updating by ComponentName applies these views to all placed widgets of this provider.
        mAppWidgetManager.updateAppWidget(mComponentName, views)

    }

}
