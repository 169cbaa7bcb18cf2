/*
 * Short-lived foreground service driven by the "extra" string of the intent that starts it. With
 * "clear" it kills background processes of installed packages not kept in preferences, then shows
 * a toast with the memory freed and refreshes every widget. With "update_widget" it only refreshes
 * the percentage. onCreate sets up the preferences and the foreground notification before any
 * command, and each command ends with stopSelf.
 */
package ru.alrilix.dalvenia.ramcleaner_pro

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

class WidgetService : Service() {
    val APP_PREFERENCES = "mysettings"
    private val del = 1000000L
    /**
     * Used memory taken before a clear. clear sets it and show_toast reads it, so show_toast gives
     * a real figure only after clear.
     */
    private var ram_before :Long = 0
    private var ram_after :Long = 0
    private var cleared :Long = 0
    /**
     * Assigned in onCreate, which the system runs before onStartCommand, so clear can read it.
     */
    lateinit var mSettings: SharedPreferences

    fun log(str :String) {
        Log.d("d", "### WidgetService:" + str)
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        log("onCreate")
        super.onCreate()
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Below Android O channels do not exist, so the builder gets the empty id.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel()
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        // After a start through getForegroundService, startForeground has to follow within the
        // system's time limit. Doing it in onCreate covers every start.
        startForeground(101, notification)
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "ram_cleaner_pro_background_service"
        val channelName = "RAM Cleaner Pro Background Service"
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        channel.lightColor = Color.YELLOW
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return channelId
    }



    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        log("onStartCommand " + intent.getStringExtra("extra"))


        // Only the two extras checked here do any work, and any other value goes straight to
        // stopSelf.
        if (intent.getStringExtra("extra") == "clear")
            clear()

        if (intent.getStringExtra("extra") == "update_widget") {
            var mi= ActivityManager.MemoryInfo()
            var activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)
            var ram_all = mi.totalMem / del
            var ram_free = mi.availMem/ del
            ram_after = ram_all - ram_free
            val percent =(ram_after*100 / ram_all).toInt()
            update_widget(percent)
        }

        // The service stops after every command, and START_NOT_STICKY keeps the system from
        // restarting it.
        stopSelf()
        return START_NOT_STICKY
    }

    private fun clear() {
        log("clear")
        var mi= ActivityManager.MemoryInfo()
        var activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // Each term is divided before subtracting, the same way ram_after is computed, so the two
        // can be compared.
        ram_before = mi.totalMem / del - mi.availMem/ del


        //kill_apps
        val pm: PackageManager = packageManager
        val packages = pm.getInstalledApplications(0)
        val mgr = this.applicationContext!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (packageInfo in packages) {
            // This package and ramcleaner_lite are skipped.
            if (packageInfo.packageName == "ru.alrilix.dalvenia.ramcleaner_pro")continue
            if (packageInfo.packageName == "ru.alrilix.dalvenia.ramcleaner_lite")continue

            // Only whether a key "APP_" plus the package name exists matters here. Its value is
            // never read, and packages that have such a key are left running.
            if (!mSettings.contains("APP_" + packageInfo.packageName))
            {
                // killBackgroundProcesses only affects processes the system holds in the
                // background, and it needs the KILL_BACKGROUND_PROCESSES permission.
                mgr.killBackgroundProcesses(packageInfo.packageName);
                log("Service kill:"+packageInfo.packageName)
            }
        }





        show_toast()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun show_toast() {
        var mi= ActivityManager.MemoryInfo()
        var activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        var ram_all = mi.totalMem / del
        var ram_free = mi.availMem/ del
        ram_after = ram_all - ram_free
        cleared = ram_before - ram_after
        // Memory can grow during the kill, so the difference may be negative. For example, before
        // 2500 and after 2600 gives -100, which is shown as 0.
        if (cleared<0) cleared = 0
        Toast.makeText(this, getString(R.string.cleared) + ": " +
                cleared + " MB\n" + getString(R.string.use)+ ": "+ ram_after + " / " + ram_all + " MB", Toast.LENGTH_SHORT).show()
        // Same integer formula as in Widget, e.g. 2400*100/4000 gives 60.
        update_widget((ram_after*100 / ram_all).toInt())

    }

    fun update_widget(percent: Int) {
        log("update_widget ")
        val context = this
        // With no placed widgets, getAppWidgetIds returns an empty array and nothing changes.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val remoteViews = RemoteViews(context.packageName, R.layout.widget)
        val watchWidget = ComponentName(context, Widget::class.java)

        remoteViews.setTextViewText(R.id.tv1, percent.toString() + " %")
        // A partial update of every instance of Widget changes only the text and keeps the tap.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews)
    }



}
