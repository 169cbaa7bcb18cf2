/*
 * Tests MainActivity in this package, including the app list it builds and the clearing it does on
 * opening. It also covers the autoclear period, which the screen saves and schedules as job 1, and
 * the screen's menu. Each test installs fake packages, opens the screen and reads the views,
 * toasts, the preferences file and the pending job. Memory is set before each test to 2000 MB in
 * all, with 1500 used.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.dalvenia.alrilix.yandexmail.DeleteLiteActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun memory() = setMemory()

    /**
     * Opens the screen as the launcher would, through the package's launch intent; the !! fails
     * the test when no such intent resolves.
     */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * The list holds only CheckBoxes, one per listed app, in display order.
     */
    private fun listed(activity: MainActivity): List<CheckBox> {
        val list = activity.findViewById<LinearLayout>(R.id.linearLayoutIgnoreList)
        return (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
    }

    /** The text of the single TextView that an about or delete-lite screen shows. */
    private fun shownText(screen: android.app.Activity) =
        (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text

    @Test
    fun launcherScreenStartsWithListSaveButtonsAndActionBar() {
        install("com.example.mail")
        val activity = launch()

        assertEquals(listOf("com.example.mail"), listed(activity).map { it.text.toString() })
        assertNotNull(activity.findViewById<Button>(R.id.button_save_1))
        assertNotNull(activity.findViewById<Button>(R.id.button_save_2))
        assertTrue(activity.supportActionBar!!.isShowing)
        // With no saved period, the job repeats every 60 minutes: 60 × 60,000 = 3,600,000 ms.
        assertEquals(3_600_000, jobPeriod())
    }

    @Test
    fun openListsAppsByLabelWithSavedChoicesAndPeriod() {
        // Installed out of label order; the list sorts by label, so Alpha comes first.
        install("com.example.a", "Zeta")
        // FLAG_SYSTEM appends " (System) " to the label, trailing space included, and colours the
        // entry red.
        install("com.example.b", "Alpha", ApplicationInfo.FLAG_SYSTEM)
        // A saved APP_ key checks that app's box, and a saved period of 30 gives a job every
        // 1,800,000 ms.
        preferences().edit().putString("APP_com.example.a", "com.example.a").putInt("AUTOCLEAR_PERIOD", 30).commit()
        val activity = launch()

        val boxes = listed(activity)
        assertEquals(listOf("Alpha (System) ", "Zeta"), boxes.map { it.text.toString() })
        assertEquals(Color.parseColor("#f44336"), boxes[0].currentTextColor)
        assertEquals(listOf(false, true), boxes.map { it.isChecked })
        assertEquals("30", activity.findViewById<EditText>(R.id.editText_autoclear_period).text.toString())
        assertEquals(1_800_000, jobPeriod())
    }

    @Test
    fun openKillsAppsNotIgnoredAndShowsToast() {
        install("a.kill")
        install("z.keep")
        preferences().edit().putString("APP_z.keep", "z.keep").commit()
        launch()

        // Sorted by label, z.keep comes last: a kill of it would be the last one seen.
        assertEquals("a.kill", killedPackage())
        // The memory info stays fixed, so 0 MB is freed and 1500 of 2000 are used.
        assertEquals("Cleared: 0 MB\nUse: 1500 / 2000", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun liteInstalledOpensDeleteLiteScreenAndIsNotListed() {
        // With this package installed, the list ends up empty and the screen opens
        // DeleteLiteActivity.
        install("ru.alrilix.dalvenia.ramcleaner_lite")
        val activity = launch()

        assertEquals(listOf<CheckBox>(), listed(activity))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DeleteLiteActivity::class.java.name, intent.component!!.className)
        // Runs the started intent to check that the screen shows delete_lite_text as its single
        // TextView.
        val screen = Robolectric.buildActivity(DeleteLiteActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.delete_lite_text), shownText(screen))
    }

    @Test
    fun saveStoresCheckedAppsAndPeriodFromEitherButtonAndBack() {
        install("com.example.a")
        install("com.example.b")
        preferences().edit().putString("APP_com.example.a", "com.example.a").commit()
        // Built without a launch intent; the screen behaves the same.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val period = activity.findViewById<EditText>(R.id.editText_autoclear_period)
        val boxes = listed(activity)
        // One click unchecks a, which was saved as checked; three clicks leave b checked, so only
        // b is stored.
        boxes[0].performClick()
        boxes[1].performClick()
        boxes[1].performClick()
        boxes[1].performClick()

        // A period of 5 is saved as 15, the field is rewritten to 15, and the job is rescheduled
        // at 900,000 ms.
        period.setText("5")
        activity.findViewById<Button>(R.id.button_save_1).performClick()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("APP_com.example.b" to "com.example.b", "AUTOCLEAR_PERIOD" to 15), preferences().all)
        assertEquals("15", period.text.toString())
        assertEquals(900_000, jobPeriod())

        // An empty field saves 60, and the second button saves just like the first.
        period.setText("")
        activity.findViewById<Button>(R.id.button_save_2).performClick()
        assertEquals(60, preferences().getInt("AUTOCLEAR_PERIOD", 0))
        assertEquals("60", period.text.toString())

        period.setText("20")
        // Back saves as well: 20 minutes gives a job every 1,200,000 ms.
        activity.onBackPressed()
        assertEquals(20, preferences().getInt("AUTOCLEAR_PERIOD", 0))
        assertEquals(1_200_000, jobPeriod())
        // The field accepts digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, period.inputType)
    }

    @Test
    fun menuOpensAboutAndStorePage() {
        val activity = launch()
        val shadow = shadowOf(activity)

        assertTrue(shadow.clickMenuItem(R.id.action_about))
        val about = shadow.nextStartedActivity
        assertEquals(AboutActivity::class.java.name, about.component!!.className)
        val screen = Robolectric.buildActivity(AboutActivity::class.java, about).setup().get()
        assertEquals(app.getString(R.string.about_text), shownText(screen))

        // Rate opens a view intent on the store page for this package id.
        assertTrue(shadow.clickMenuItem(R.id.action_rate))
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=ru.alrilix.dalvenia.ramcleaner_pro", rate.dataString)
    }
}
