/*
 * Tests MainActivity, WidgetService, AlarmReceiver and BootReceiver of this package against the
 * memory set before each test: 2000 MB in all, 1500 used. Each test opens the screen, runs the
 * service with one action or delivers a broadcast. It then reads the results through Robolectric:
 * started activities and services, toasts, the whole preferences file, scheduled alarms and widget
 * text. Each widget is blanked first, so a later "75 %" can only come from a refresh made by the
 * code under test.
 */
package com.dalvenia.alrilix.yandexmail

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.PowerManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

import ru.alrilix.dalvenia.ramcleaner_pro.AboutActivity
import ru.alrilix.dalvenia.ramcleaner_pro.R
import ru.alrilix.dalvenia.ramcleaner_pro.Widget
import ru.alrilix.dalvenia.ramcleaner_pro.app
import ru.alrilix.dalvenia.ramcleaner_pro.blankWidget
import ru.alrilix.dalvenia.ramcleaner_pro.createWidget
import ru.alrilix.dalvenia.ramcleaner_pro.deliver
import ru.alrilix.dalvenia.ramcleaner_pro.install
import ru.alrilix.dalvenia.ramcleaner_pro.killedPackage
import ru.alrilix.dalvenia.ramcleaner_pro.preferences
import ru.alrilix.dalvenia.ramcleaner_pro.setMemory
import ru.alrilix.dalvenia.ramcleaner_pro.widgetText
import ru.alrilix.dalvenia.ramcleaner_pro.widgetView

@RunWith(RobolectricTestRunner::class)
class OlderVersionTest {

    @Before
    fun memory() = setMemory()

    /**
     * Builds the activity with an explicit intent and runs it through create, start and resume, so
     * everything done on opening has happened before any assertion.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()

    /**
     * Creates the service and calls onStartCommand once with flags 0 and start id 1; the tests
     * then read only its side effects.
     */
    private fun runService(action: String) =
        Robolectric.buildService(WidgetService::class.java, Intent(app, WidgetService::class.java).setAction(action))
            .create().startCommand(0, 1).get()

    /**
     * nextStartedService takes the oldest start off Robolectric's queue, so successive calls check
     * starts in order; a missing start fails the test with an exception.
     */
    private fun startedService(action: String) {
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetService::class.java.name, started.component!!.className)
        assertEquals(action, started.action)
    }

    /**
     * Maps each scheduled alarm's action to its repeat interval in ms; a cancelled alarm simply
     * drops out of the map.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.action to it.intervalMs }

    @Test
    fun mainScreenListsCleansShowsIntervalsAndStartsTimers() {
        // Neither of the first two packages installed here appears in the list below.
        install("ru.alex.smith.ramcleaner_pro")
        install("ru.alex.smith.ramcleaner_lite")
        install("z.mail")
        // Intervals are stored in ms and shown in minutes: 300000 / 60000 = 5 and 120000 / 60000 =
        // 2.
        preferences().edit().putInt("TIME_INT", 300000).putInt("TIME_WIDGET_INT", 120000).commit()
        val activity = open()

        val list = activity.findViewById<LinearLayout>(R.id.linearLayoutIgnoreList)
        // Only the older version's own package names are skipped, so this app is listed.
        assertEquals(listOf("RAM Cleaner Pro", "z.mail"), (0 until list.childCount).map { (list.getChildAt(it) as CheckBox).text.toString() })
        // Opening the screen kills background processes right away; z.mail is the last package
        // killed.
        assertEquals("z.mail", killedPackage())
        // With these packages installed, opening the screen also starts DeleteLiteActivity.
        assertEquals(DeleteLiteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The memory info stays fixed, so 0 MB is freed and 1500 of 2000 are used; this screen's
        // toast has no trailing MB.
        assertEquals("Cleared: 0 MB\nUse: 1500 / 2000", ShadowToast.getTextOfLatestToast())
        assertEquals("5", activity.findViewById<EditText>(R.id.editText).text.toString())
        assertEquals("2", activity.findViewById<EditText>(R.id.editTextWidget).text.toString())
        // Opening also asks WidgetService to start its timers.
        startedService(WidgetService.ACTION_START_TIMERS)

        // Here it is the platform action bar that must show, not a support one.
        assertTrue(activity.actionBar!!.isShowing)
        val menu = RoboMenu(activity)
        assertTrue(activity.onCreateOptionsMenu(menu))
        // The menu holds exactly these two items, in this order.
        assertEquals(listOf("Rate", "About"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about))
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun saveStoresIntervalsInMsUnlessNegative() {
        install("com.example.mail")
        val activity = open()
        // Drops the start made on opening, so later checks see only starts caused by the save
        // buttons.
        shadowOf(app).clearStartedServices()
        val list = activity.findViewById<LinearLayout>(R.id.linearLayoutIgnoreList)
        // Checking the first box marks com.example.mail as ignored, stored under its APP_ key with
        // the package as the value.
        list.getChildAt(0).performClick()

        // 2.7 minutes is stored as 120000 ms, two whole minutes, and text that is not a number is
        // stored as 0.
        activity.findViewById<EditText>(R.id.editText).setText("2.7")
        activity.findViewById<EditText>(R.id.editTextWidget).setText("abc")
        activity.findViewById<Button>(R.id.button_save_1).performClick()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // The whole preferences file is compared, so no other key may have been written.
        assertEquals(mapOf("APP_com.example.mail" to "com.example.mail", "TIME_INT" to 120000, "TIME_WIDGET_INT" to 0), preferences().all)
        startedService(WidgetService.ACTION_START_TIMERS)

        // A negative interval makes the second button save nothing: the file stays as it was and
        // no service is started.
        activity.findViewById<EditText>(R.id.editText).setText("-1")
        activity.findViewById<Button>(R.id.button_save_2).performClick()
        assertEquals(mapOf("APP_com.example.mail" to "com.example.mail", "TIME_INT" to 120000, "TIME_WIDGET_INT" to 0), preferences().all)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startTimersSetsBothAlarmsAndZeroCancelsOne() {
        // With no saved intervals, the timers default to 60 minutes and 10 minutes.
        runService(WidgetService.ACTION_START_TIMERS)
        assertEquals(mapOf(AlarmReceiver.ACTION_TIMER to 3_600_000L, AlarmReceiver.ACTION_WIDGET to 600_000L), alarms())

        // An interval of 0 cancels the widget alarm, while the timer alarm stays.
        preferences().edit().putInt("TIME_WIDGET_INT", 0).commit()
        runService(WidgetService.ACTION_START_TIMERS)
        assertEquals(mapOf(AlarmReceiver.ACTION_TIMER to 3_600_000L), alarms())
    }

    @Test
    fun timerKillsAppsNotIgnoredThenShowsResultOnlyWithScreenOn() {
        val id = createWidget()
        install("ru.alex.smith.ramcleaner_lite")
        install("com.example.keep")
        // These APP_ keys carry empty values, unlike the package-name values that the save button
        // writes.
        preferences().edit().putString("APP_com.example.keep", "").putString("APP_" + app.packageName, "").commit()
        blankWidget(id)
        // With the screen off, the timer run kills nothing, shows the toast "off" and leaves the
        // widget blank.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)

        runService(WidgetService.ACTION_TIMER)
        assertNull(killedPackage())
        assertEquals("off", ShadowToast.getTextOfLatestToast())
        assertEquals("", widgetText(id))

        // Installed only now, so only the second run can kill it.
        install("com.example.mail")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        // Makes the host rebuild the widget from the RemoteViews it was given, so the tap checked
        // below must have been set by this update.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true)
        runService(WidgetService.ACTION_UPDATE)
        assertEquals("com.example.mail", killedPackage())
        // This toast comes from the service and ends with MB, unlike the screen's.
        assertEquals("Cleared: 0 MB\nUse: 1500 / 2000 MB", ShadowToast.getTextOfLatestToast())
        assertEquals("75 %", widgetText(id))
        // Tapping the widget's image starts WidgetService with extra "clear".
        widgetView(id).findViewById<android.view.View>(R.id.imageView).performClick()
        assertEquals("clear", shadowOf(app).nextStartedService.getStringExtra("extra"))
    }

    @Test
    fun alarmReceiverHandlesTimerAndWidgetActionsOnly() {
        val id = createWidget()
        // Blanks the widget before each delivery, so a later "75 %" comes from that delivery
        // alone.
        fun receive(action: String) {
            blankWidget(id)
            deliver(Intent(app, AlarmReceiver::class.java).setAction(action))
        }

        // An unknown action neither refreshes the widget nor starts a service.
        receive("other")
        assertEquals("", widgetText(id))
        assertNull(shadowOf(app).nextStartedService)

        receive(AlarmReceiver.ACTION_WIDGET)
        assertEquals("75 %", widgetText(id))
        assertNull(shadowOf(app).nextStartedService)
        // A tap on the widget's root sends ACTION_CLEAR to the Widget receiver rather than
        // starting a service.
        widgetView(id).performClick()
        val tap = shadowOf(app).broadcastIntents.last()
        assertEquals(Widget::class.java.name, tap.component!!.className)
        assertEquals(AlarmReceiver.ACTION_CLEAR, tap.action)

        // The timer action both refreshes the widget and starts WidgetService with the same
        // action.
        receive(AlarmReceiver.ACTION_TIMER)
        assertEquals("75 %", widgetText(id))
        startedService(AlarmReceiver.ACTION_TIMER)
    }

    @Test
    fun bootReceiverStartsTimersAndRefreshesWidget() {
        val id = createWidget()
        blankWidget(id)
        // The intent carries no action; its explicit component alone routes it to BootReceiver.
        deliver(Intent(app, BootReceiver::class.java))

        startedService(BootReceiver.ACTION_START_TIMERS)
        assertEquals("75 %", widgetText(id))
    }
}
