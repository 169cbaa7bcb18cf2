/*
 * Shows installed apps as checkboxes, kills the background processes of each listed app not saved
 * as ignored, reports how much memory that freed, and keeps the periodic auto-clear job in step
 * with the saved settings. onCreate records used RAM; clear then builds the list, kills processes,
 * shows the result and reschedules. Checkbox taps only change the in-memory ignore_packages list.
 * onClickSave writes that list and the period to preferences and reschedules again. Ignored apps
 * are stored under keys of the form APP_ followed by the package name.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalvenia.alrilix.yandexmail.DeleteLiteActivity

import java.util.Collections

class MainActivity : AppCompatActivity() {

    /**
     * Used RAM in megabytes, captured in onCreate before clearing and compared with ram_after in
     * show_toast.
     */
    private var ram_before: Long = 0
    private var ram_after: Long = 0
    private var cleared: Long = 0

    var linearLayout: View? = null
    /**
     * Packages currently checked in the list; they are persisted only when onClickSave runs.
     */
    var ignore_packages = mutableListOf<String>()
    val APP_PREFERENCES = "mysettings"
    lateinit var mSettings: SharedPreferences
    var ignore_list: TextView? = null
    lateinit var button_save_1: Button
    lateinit var button_save_2: Button

    lateinit var editText_autoclear_period: EditText
    private val del: Long = (1000000)


    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        if (id == R.id.action_about) {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
            return true
        }else if (id == R.id.action_rate) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=ru.alrilix.dalvenia.ramcleaner_pro")
            startActivity(intent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)

        ignore_list = findViewById(R.id.textViewIgnoreList)
        editText_autoclear_period = findViewById(R.id.editText_autoclear_period)
        linearLayout = findViewById(R.id.linearLayoutIgnoreList)

        button_save_1 = findViewById(R.id.button_save_1)
        button_save_2 = findViewById(R.id.button_save_2)

        button_save_1.setOnClickListener { onClickSave() }
        button_save_2.setOnClickListener { onClickSave() }

        val memoryInfo = ActivityManager.MemoryInfo()
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)

        // Uses the same units as show_toast, so the two readings can be subtracted directly.
        ram_before = memoryInfo.totalMem / del - memoryInfo.availMem / del

        // The field keeps its layout default unless a period has been saved.
        if (mSettings.contains("AUTOCLEAR_PERIOD")) {
            val autoclear_time = mSettings.getInt("AUTOCLEAR_PERIOD", 60)
            editText_autoclear_period.setText(autoclear_time.toString())
        }
        clear()
    }


    fun clear() {
        val pm = packageManager
        val packages = pm.getInstalledApplications(0)
        val manager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager



        // Sorting by display label puts the checkboxes in alphabetical order as the user sees
        // them.
        Collections.sort(packages, ApplicationInfo.DisplayNameComparator(pm))

        var system: String
        var label: String

        for (packageInfo in packages) {
            // The app never lists or kills itself.
            if (packageInfo.packageName == "ru.alrilix.dalvenia.ramcleaner_pro") {
                continue
            }
            // If the lite edition is installed, DeleteLiteActivity is opened, and that package is
            // neither listed nor killed.
            if (packageInfo.packageName =="ru.alrilix.dalvenia.ramcleaner_lite") {
                val intent = Intent(this, DeleteLiteActivity::class.java)
                startActivity(intent)
                continue
            }
            system = ""

            val cb = CheckBox(this)
            // FLAG_SYSTEM has the bit value 1, so this comparison matches system apps, which are
            // labelled and coloured red.
            if ((packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1) {
                system = " (System) "
                cb.setTextColor(Color.parseColor("#f44336"))
            }
            label = packageInfo.loadLabel(pm).toString() + system
            cb.text = label

            // Saved ignore entries start checked and seed ignore_packages, so a later save keeps
            // them.
            if (mSettings.contains("APP_" + packageInfo.packageName)) {
                cb.isChecked = true
                ignore_packages.add(packageInfo.packageName)
            }
            cb.setOnClickListener {
                if (cb.isChecked) ignore_packages.add(packageInfo.packageName)
                else ignore_packages.remove(packageInfo.packageName)
                ignore_list!!.text = ""
            }
            cb.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            (linearLayout as LinearLayout).addView(cb)
            // This uses the saved preferences, not the checkbox state, so checkbox changes affect
            // clearing only after they are saved and clear runs again.
            if (!mSettings.contains("APP_" + packageInfo.packageName))
                manager.killBackgroundProcesses(packageInfo.packageName)

        }

        // show_toast must run after the kills so that ram_after reflects the freed memory.
        show_toast()
        start_autoupdate()

    }


    fun onClickSave() {
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()

        // запоминаем данные
        val editor = mSettings.edit()
        // Clearing first drops entries for apps the user unchecked. It also removes
        // AUTOCLEAR_PERIOD, which is written back below.
        editor.clear()
        for (i in 0 until ignore_packages.size) {
            editor.putString("APP_" + ignore_packages[i], ignore_packages[i])
            editor.apply()
        }
        var autoclear_time = 60
        var autoclear_time_string = editText_autoclear_period.text.toString()
        // Empty input keeps 60 minutes, and any value below 15 is raised to 15, so "5" becomes 15
        // and "30" stays 30. Text that is not a whole number makes toInt throw
        // NumberFormatException.
        if (autoclear_time_string.length > 0) {
            autoclear_time = autoclear_time_string.toInt()
            if (autoclear_time < 15) autoclear_time = 15
        }
        // Writing the value back shows the user the period actually stored after defaulting or
        // clamping.
        editText_autoclear_period.setText(autoclear_time.toString())

            editor.putInt("AUTOCLEAR_PERIOD", autoclear_time)
            editor.apply()


        // Rescheduling after the save makes the job use the new period.
        start_autoupdate()
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving with the back button still saves the current selections and period.
        onClickSave()
    }


    fun show_toast(){
        val memoryInfo = ActivityManager.MemoryInfo()
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)
        var ram_max: Long = memoryInfo.totalMem / del
        ram_after = ram_max - memoryInfo.availMem / del
        // Example: 2500 MB used before and 2300 MB after gives 200 MB cleared; if usage rose,
        // cleared is shown as 0.
        cleared = ram_before - ram_after
        if (cleared < 0) {
            cleared = 0
        }

            Toast.makeText(this,
                    getString(R.string.cleared) + ": " + cleared +" MB" + "\n" +
                    getString(R.string.use) + ": " + ram_after + " / " + ram_max, Toast.LENGTH_SHORT).show()

    }


    fun start_autoupdate(){
        // Cancels and then schedules, so job id 1 is re-registered with the period currently
        // saved.
        stopJob()
        startJob()
    }

    fun startJob(){
        val compBgJobService= ComponentName(this, BgJobService::class.java)
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            // Converts saved minutes to milliseconds. The 15-minute floor from onClickSave gives
            // 900,000 ms, the smallest periodic interval JobScheduler honours from Android 7.0.
            val defer_time = mSettings.getInt("AUTOCLEAR_PERIOD", 60) * 60 * 1000
            log("defer_time:"+defer_time)
            val info = JobInfo.Builder(1, compBgJobService).setPeriodic(defer_time.toLong()).build()
            val scheduler=this.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(info)
        }
    }

    fun stopJob(){
        //cancel the autoclear job
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            val scheduler = this.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // BootReceiver uses the same id, so both refer to one job.
            scheduler.cancel(1)
        }

    }

    fun log(msg: String) = Log.d("d", "### Main RAM PRO :$msg")





}
