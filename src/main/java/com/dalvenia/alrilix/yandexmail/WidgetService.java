/*
 * Started service that does the background work behind the alarms and the settings screen, and
 * stops itself after each command. ACTION_UPDATE and ACTION_TIMER kill the background processes of
 * every installed app not on the ignore list, then report freed memory and partially update the
 * widget. ACTION_START_TIMERS reads the stored intervals and schedules two repeating alarms
 * delivered to AlarmReceiver. The ignore list and the intervals come from the same shared
 * preferences file that MainActivity writes.
 */
package com.dalvenia.alrilix.yandexmail;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

import ru.alrilix.dalvenia.ramcleaner_pro.Widget;

public class WidgetService extends Service {

    /**
     * Used megabytes taken in onClear before killing; show_toast compares its own reading against
     * it.
     */
    private long ram_before;
    private long ram_after;
    private long cleared;
    private long del = 1000000;
    public static final String APP_PREFERENCES = "mysettings";
    SharedPreferences mSettings;

    static final String ACTION_TIMER = "com.smith.alex.ramcleaner.fsdkfw7_timer";
    static final String ACTION_WIDGET = "com.smith.alex.ramcleaner.zko977y6_widget";
    static final String ACTION_UPDATE = "com.smith.alex.ramcleaner.ado77tgil_update";
    static final String ACTION_START_TIMERS = "com.smith.alex.ramcleaner.6tsyh3whg_start_timers";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences are opened once here and read by onClear and start_timers.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_UPDATE.equals(intent.getAction())) {
            onClear();
        }
        if (ACTION_TIMER.equals(intent.getAction())) {
            onClear();
        }
        if (ACTION_START_TIMERS.equals(intent.getAction())) {
            start_timers();
        }

        // Each command runs to completion on the main thread inside this method, so stopping right
        // after leaves no work pending.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    public void onClear() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / del;
        ram_before = totalMegs - mi.availMem / del;

        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("ru.alex.smith.ramcleaner_pro")) continue;
            if (packageInfo.packageName.equals("ru.alex.smith.ramcleaner_lite")) continue;
            // An APP_ key marks an ignored package. Only its presence matters, not its stored
            // value.
            if (mSettings.contains("APP_"+packageInfo.packageName)) continue;
            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }

        PowerManager pmanager= (PowerManager)getSystemService(POWER_SERVICE);
        // The report and the widget update happen only while the screen is on; otherwise a short
        // fixed toast is shown.
        if (pmanager.isScreenOn()) {
            show_toast();
        } else {
            Toast.makeText(this, "off", Toast.LENGTH_SHORT).show();
        }
    }

    public void show_toast() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / del;
        ram_after = totalMegs - mi.availMem / del;
        // Freed megabytes are floored at 0 when usage rose during the clean-up: 3000 before and
        // 3100 after gives 0.
        cleared = ram_before - ram_after;
        if (cleared < 0) cleared = 0;
        Toast.makeText(this, getString(R.string.cleared) + ": " + cleared + " MB" + "\n" + getString(R.string.use) + ": " + ram_after + " / " + totalMegs + " MB", Toast.LENGTH_SHORT).show();

        //widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);

        ComponentName thisWidget = new ComponentName(this, Widget.class);
        // Percentage in use: 2500 of 4000 gives 62.
        int percent = (int)(100*ram_after/totalMegs);
        views.setTextViewText(R.id.tv1, percent + " %");

        // A partial update changes only the text and keeps the widget's tap.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    public void start_timers () {
        // Defaults apply when nothing is saved: 3600000 ms is 60 minutes between clean-ups, and
        // 600000 ms is 10 minutes between widget repaints.
        int time = mSettings.getInt("TIME_INT", 3600000);
        int time_widget = mSettings.getInt("TIME_WIDGET_INT", 600000);

        set_timer(time);
        set_timer_widget(time_widget);
    }

    public void set_timer (int time) {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), AlarmReceiver.class);
        i.setAction(ACTION_TIMER);
        // Request code 0 is shared with set_timer_widget, but the two actions differ, so the two
        // PendingIntents stay distinct and each alarm is replaced or cancelled on its own.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first removes the previous schedule, so a stored 0 or a failed parse leaves
        // no alarm.
        alarmManager.cancel(pi);
        if (time > 0) {
            // The first delivery is due immediately, then one every time milliseconds. RTC_WAKEUP
            // wakes the device for each delivery.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    time, pi);
        }
        else {
            alarmManager.cancel(pi);
        }
    }

    public void set_timer_widget (int time) {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), AlarmReceiver.class);
        // Schedules the same way as set_timer, but these alarms carry ACTION_WIDGET, which only
        // makes AlarmReceiver repaint the widget.
        i.setAction(ACTION_WIDGET);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);
        if (time > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    time, pi);
        }
        else {
            alarmManager.cancel(pi);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
