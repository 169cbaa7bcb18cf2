package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.ActivityManager
import android.app.Application
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.RemoteViews
import android.widget.TextView

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/** Test helpers shared by the tests of both packages. */
val app: Application get() = RuntimeEnvironment.getApplication()

/** 2,000,000,000 bytes in all and 500,000,000 available: 2000 MB, 1500 used, 75 %. */
fun setMemory() {
    val memoryInfo = ActivityManager.MemoryInfo()
    memoryInfo.totalMem = 2_000_000_000
    memoryInfo.availMem = 500_000_000
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memoryInfo)
}

fun install(packageName: String, label: String = packageName, flags: Int = 0) {
    val info = PackageInfo()
    info.packageName = packageName
    info.applicationInfo = ApplicationInfo()
    info.applicationInfo!!.packageName = packageName
    info.applicationInfo!!.nonLocalizedLabel = label
    info.applicationInfo!!.flags = flags
    shadowOf(app.packageManager).installPackage(info)
}

/** Sends a broadcast and lets the main looper deliver it to the manifest's receivers. */
fun deliver(intent: Intent) {
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
}

fun preferences() = app.getSharedPreferences("mysettings", 0)

/** The last package whose background processes were killed (Robolectric keeps only the last). */
fun killedPackage(): String? = shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage

fun jobPeriod(): Long = app.getSystemService(JobScheduler::class.java).getPendingJob(1)!!.intervalMillis

fun createWidget(): Int = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget::class.java, R.layout.widget)

fun widgetView(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

fun widgetText(id: Int) = widgetView(id).findViewById<TextView>(R.id.tv1).text.toString()

/** Blanks the widget's text, so that a later "75 %" is the work of the code under test. */
fun blankWidget(id: Int) {
    widgetView(id).findViewById<TextView>(R.id.tv1).text = ""
}

/**
 * The system's part of updateAppWidget(ComponentName, RemoteViews) and partiallyUpdateAppWidget,
 * which Robolectric leaves out: every widget of that provider gets the views, and a partial update
 * is applied onto the widget's views as they are. Registered in robolectric.properties.
 */
@Implements(AppWidgetManager::class)
class ProviderUpdatingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
        updateAppWidget(getAppWidgetIds(provider), views)

    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetIds: IntArray, views: RemoteViews) =
        appWidgetIds.forEach { views.reapply(app, getViewFor(it)) }
}
