/*
 * Handles the two repeating alarms that WidgetService schedules, and redraws the home-screen
 * widget. A timer alarm asks WidgetService to kill background processes and then repaints the
 * widget. A widget alarm only repaints it. The repaint reads current memory use, writes it as a
 * percentage into the widget text, and binds a tap on the widget root to an ACTION_CLEAR broadcast
 * to Widget.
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

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Divisor that turns byte counts into megabytes of 1,000,000 bytes, so 4,000,000,000 bytes
     * becomes 4000.
     */
    private long del = 1000000;

    static final String ACTION_TIMER = "com.smith.alex.ramcleaner.fsdkfw7_timer";
    static final String ACTION_WIDGET = "com.smith.alex.ramcleaner.zko977y6_widget";
    static final String ACTION_UPDATE = "com.smith.alex.ramcleaner.ado77tgil_update";
    static final String ACTION_CLEAR = "com.smith.alex.ramcleaner.732grhfew8s_clear";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TIMER.equals(intent.getAction())) {
            final Intent intent1 = new Intent(context, WidgetService.class);
            intent1.setAction(ACTION_TIMER);
            // WidgetService handles ACTION_TIMER as its own command, while this receiver goes on
            // to repaint straight away.
            context.startService(intent1);
            update_widget(context);

        }
        if (ACTION_WIDGET.equals(intent.getAction())) {
            update_widget(context);
        }
    }

    public void update_widget (Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / del;
        // Used megabytes are total minus available, each divided first: 4000 total and 1000
        // available give 3000.
        long ram_before = totalMegs - mi.availMem / del;

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);

        ComponentName thisWidget = new ComponentName(context, Widget.class);
        // Integer percentage of memory in use: 3000 of 4000 gives 75.
        int percent = (int)(100*ram_before/totalMegs);
        widgetView.setTextViewText(R.id.tv1, percent + " %");

        Intent intent = new Intent(context, Widget.class);
        intent.setAction(ACTION_CLEAR);
        // The request code and the extra are both fixed at 0, so every repaint builds an equal
        // PendingIntent for the one tap action.
        int widgetID=0;
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
        widgetView.setOnClickPendingIntent(R.id.widget_root, pIntent);

        // A full update by component replaces the layout of every instance of Widget, including
        // its tap binding.
        widgetManager.updateAppWidget(thisWidget, widgetView);
    }
}
