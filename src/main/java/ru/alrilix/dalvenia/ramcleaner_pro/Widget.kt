/*
 * Home-screen widget that shows RAM in use as a whole percentage and makes its image a tap that
 * starts WidgetService with the extra "clear". onUpdate sends each widget id through
 * updateAppWidget, which reads memory from ActivityManager and pushes a full RemoteViews with both
 * the text and the click intent. WidgetService later changes only the text with a partial update,
 * so the click intent set here has to be in place already.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

class Widget: AppWidgetProvider() {


    /**
     * The system passes every placed instance here, and each one gets the same full rebuild.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("d", "### Widget onUpdate")
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {

    }

    override fun onDisabled(context: Context) {

    }

    fun log(msg: String) {
        Log.d("d", "### Widget:" + msg)
    }

    internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Log.d("d", "### Widget updateAppWidget")

        val views = RemoteViews(context.getPackageName(), R.layout.widget)
        views.setOnClickPendingIntent(R.id.imageView, create_pending_intent(context,0))

        var mi= ActivityManager.MemoryInfo()
        var activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)

        val del = 1000000L
        // Example: totalMem 4,000,000,000 gives 4000 and availMem 1,500,000,000 gives 1500, so
        // used is 2500 and percent is 2500*100/4000, which is 62 after integer division.
        var ram_all = mi.totalMem/ del
        var ram_free = mi.availMem/ del
        var ram_used :Long = ram_all - ram_free
        var percent =(ram_used*100 / ram_all).toInt()

        views.setTextViewText(R.id.tv1, percent.toString() + " %" )



        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * From Android O a service started from the background must run in the foreground, so this
     * uses getForegroundService, and WidgetService answers by calling startForeground in onCreate.
     * Request code 0 and an equal intent make every widget share one PendingIntent.
     */
    private fun create_pending_intent(context: Context, requestCode :Int) : PendingIntent {
        Log.d("d", "### Widget create_pending_intent")

        var intent = Intent(context, WidgetService::class.java)
        intent.putExtra("extra", "clear")

        val pendingIntent : PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("d", "### Widget PendingIntent.getForegroundService")
            pendingIntent = PendingIntent.getForegroundService(context, requestCode, intent, 0)
        }
        else
            pendingIntent = PendingIntent.getService(context, requestCode, intent, 0)

        return pendingIntent
    }

}
