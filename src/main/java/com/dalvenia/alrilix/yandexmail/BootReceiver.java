/*
 * Reacts to any broadcast it is registered for, without checking the action. It asks WidgetService
 * to schedule the clean-up alarm and the widget alarm from the stored intervals, then repaints the
 * widget. The repaint shows memory in use as a percentage of total and binds a tap on the widget
 * root to an ACTION_CLEAR broadcast to Widget, as AlarmReceiver does.
 */
package com.dalvenia.alrilix.yandexmail;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.alrilix.dalvenia.ramcleaner_pro.Widget;

public class BootReceiver extends BroadcastReceiver {

    private long ram_before;
    private long ram_after;
    private long cleared;
    private long del = 1000000;

    static final String ACTION_START_TIMERS = "com.smith.alex.ramcleaner.6tsyh3whg_start_timers";
    static final String ACTION_UPDATE = "com.smith.alex.ramcleaner.ado77tgil_update";
    static final String ACTION_CLEAR = "com.smith.alex.ramcleaner.732grhfew8s_clear";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent intent1 = new Intent(context, WidgetService.class);
        intent1.setAction(ACTION_START_TIMERS);
        // Scheduling goes through WidgetService, which reads the stored intervals and replaces any
        // earlier alarms.
        context.startService(intent1);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / del;
        // Used megabytes, total minus available, with the same 1,000,000-byte divisor as the other
        // classes.
        ram_after = totalMegs - mi.availMem / del;
        cleared = ram_before - ram_after;
        if (cleared < 0) cleared = 0;

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);

        ComponentName thisWidget = new ComponentName(context, Widget.class);
        // Percentage in use by integer division, so 2999 of 4000 gives 74, not 75.
        int percent = (int)(100*ram_after/totalMegs);
        widgetView.setTextViewText(R.id.tv1, percent + " %");

        Intent intent2 = new Intent(context, Widget.class);
        intent2.setAction(ACTION_CLEAR);
        int widgetID=0;
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Request code 0, the ACTION_CLEAR action and the fixed extra make this the same tap
        // PendingIntent that AlarmReceiver builds.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent2, 0);
        widgetView.setOnClickPendingIntent(R.id.widget_root, pIntent);

        widgetManager.updateAppWidget(thisWidget, widgetView);
    }
}
