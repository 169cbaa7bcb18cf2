/*
 * Tests the widget, WidgetService, both boot receivers and BgJobService of this package. Widget
 * views are read through TestSupport. There the memory set before each test, 1500 of 2000 MB used,
 * shows as 75 %. Clearing is requested by starting WidgetService with extra "clear", so several
 * tests end by checking that start.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.PendingIntent
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetAndBackgroundTest {

    @Before
    fun memory() = setMemory()

    /**
     * Builds the service, with "extra" added only when one is given, and runs one start command;
     * tests then read its foreground state and whether it stopped itself.
     */
    private fun runWidgetService(extra: String?): WidgetService {
        val intent = Intent(app, WidgetService::class.java)
        if (extra != null) intent.putExtra("extra", extra)
        return Robolectric.buildService(WidgetService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The next started service is WidgetService with extra "clear". */
    private fun assertClearStarted() {
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetService::class.java.name, started.component!!.className)
        assertEquals("clear", started.getStringExtra("extra"))
    }

    @Test
    fun widgetShowsUsedPercentAndTapStartsClearing() {
        // Creating the widget runs its update, which writes 1500 / 2000 = 75 % at once.
        val id = createWidget()
        assertEquals("75 %", widgetText(id))

        widgetView(id).findViewById<android.view.View>(R.id.imageView).performClick()
        assertClearStarted()
        val serviceIntent = Intent(app, WidgetService::class.java)
        // FLAG_NO_CREATE returns an existing PendingIntent or null, so this shows a
        // foreground-service PendingIntent with request code 0 exists for this intent.
        assertNotNull(PendingIntent.getForegroundService(app, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE))
    }

    @Test
    fun widgetServiceClearGoesForegroundKillsAppsNotIgnoredAndStops() {
        val id = createWidget()
        // Neither this lite package nor the ignored one is killed, so with only them installed
        // nothing is.
        install("ru.alrilix.dalvenia.ramcleaner_lite")
        install("com.example.keep")
        preferences().edit().putString("APP_com.example.keep", "com.example.keep").commit()

        val service = runWidgetService("clear")
        assertNull(killedPackage())
        // Clearing runs as a foreground service with notification id 101 on its own channel, then
        // the service stops itself.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        assertEquals(R.drawable.icon, notification.smallIcon.resId)
        assertEquals("ram_cleaner_pro_background_service", notification.channelId)
        assertEquals("Cleared: 0 MB\nUse: 1500 / 2000 MB", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A package that is neither lite nor ignored is killed, and the widget is refreshed after
        // clearing.
        install("com.example.mail")
        blankWidget(id)
        runWidgetService("clear")
        assertEquals("com.example.mail", killedPackage())
        assertEquals("75 %", widgetText(id))
    }

    @Test
    fun widgetServiceUpdateOnlyRefreshesAndNoExtraOnlyStops() {
        val id = createWidget()
        install("com.example.mail")
        blankWidget(id)

        // Without an extra, the service only stops itself and leaves the widget blank.
        assertTrue(shadowOf(runWidgetService(null)).isStoppedBySelf)
        assertEquals("", widgetText(id))

        // The host rebuilds the widget from the views it keeps, so the refresh must keep the tap.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true)
        assertTrue(shadowOf(runWidgetService("update_widget")).isStoppedBySelf)
        assertEquals("75 %", widgetText(id))
        // update_widget refreshes the widget without killing anything or showing a toast.
        assertNull(killedPackage())
        assertNull(ShadowToast.getTextOfLatestToast())
        widgetView(id).findViewById<android.view.View>(R.id.imageView).performClick()
        assertClearStarted()
    }

    @Test
    fun bootSchedulesJobWhoseServiceStartsClearing() {
        preferences().edit().putInt("AUTOCLEAR_PERIOD", 30).commit()
        // The boot broadcast starts clearing and schedules job 1 from the saved period: 30 ×
        // 60,000 = 1,800,000 ms.
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))

        assertClearStarted()
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(1)!!
        assertEquals(1_800_000, job.intervalMillis)
        assertEquals(BgJobService::class.java.name, job.service.className)
    }

    @Test
    fun jobServiceStartsClearingAndReportsDone() {
        val service = Robolectric.buildService(BgJobService::class.java).create().get()
        // onStartJob returns false: the job's work ends once clearing is handed to WidgetService.
        assertFalse(service.onStartJob(null))

        assertClearStarted()
    }

    @Test
    fun olderBootReceiverStartsTimersAndSetsWidget() {
        val id = createWidget()
        blankWidget(id)
        // BootReceiver0 starts WidgetService with a start-timers action and sets the widget; a tap
        // on the widget's root then sends a clear action to Widget.
        deliver(Intent(app, BootReceiver0::class.java))

        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetService::class.java.name, started.component!!.className)
        assertEquals("com.dalvenia.alrilix.ramcleaner.6tsyh3whg_start_timers", started.action)
        assertEquals("75 %", widgetText(id))

        widgetView(id).performClick()
        val tap = shadowOf(app).broadcastIntents.last()
        assertEquals(Widget::class.java.name, tap.component!!.className)
        assertEquals("com.dalvenia.alrilix.ramcleaner.732grhfew8s_clear", tap.action)
    }
}
