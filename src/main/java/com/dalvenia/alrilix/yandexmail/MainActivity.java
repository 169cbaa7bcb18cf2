/*
 * Settings screen that also clears memory as soon as it opens. On creation it records memory in
 * use and puts the two saved intervals into the text fields in minutes. It then lists installed
 * apps as checkboxes, kills the background processes of apps that are not ticked, shows how much
 * memory was freed, and asks WidgetService to schedule its alarms. Ticked apps form an ignore list
 * held in ignore_packages. The save button writes that list and both intervals to shared
 * preferences and reschedules the alarms.
 */
package com.dalvenia.alrilix.yandexmail;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.alrilix.dalvenia.ramcleaner_pro.AboutActivity;

public class MainActivity extends Activity {

    /**
     * Used megabytes measured in onCreate before any process is killed; show_toast subtracts the
     * later reading from it.
     */
    private long ram_before;
    private long ram_after;
    private long cleared;
    private long del = 1000000;
    SharedPreferences mSettings;
    /**
     * Same preferences file that WidgetService reads. TIME_INT and TIME_WIDGET_INT hold
     * milliseconds, and there is one APP_ key per ignored package name.
     */
    public static final String APP_PREFERENCES = "mysettings";

    EditText editText;
    EditText editTextWidget;
    String time;
    String time_widget;
    TextView ignore_list;
    View linearLayout;

    static final String ACTION_TIMER = "com.smith.alex.ramcleaner.fsdkfw7_timer";
    static final String ACTION_WIDGET = "com.smith.alex.ramcleaner.zko977y6_widget";
    static final String ACTION_UPDATE = "com.smith.alex.ramcleaner.ado77tgil_update";
    static final String ACTION_START_TIMERS = "com.smith.alex.ramcleaner.6tsyh3whg_start_timers";

    /**
     * Package names of ticked apps. onClear fills it from the stored APP_ keys, checkbox taps
     * change it, and onClickSave persists it.
     */
    List<String> ignore_packages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        ignore_list = findViewById(R.id.textViewIgnoreList);

        editText = findViewById(R.id.editText);
        editTextWidget = findViewById(R.id.editTextWidget);

        linearLayout = findViewById(R.id.linearLayoutIgnoreList);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / del;
        ram_before = totalMegs - mi.availMem / del;

        if (mSettings.contains("TIME_INT")) {
            // Stored values are milliseconds, so 3600000 divided by 60000 shows 60 minutes. When
            // the key is absent the field keeps its layout default.
            int time = mSettings.getInt("TIME_INT", 60) / 60000;
            editText.setText(time + "");
        }

        if (mSettings.contains("TIME_WIDGET_INT")) {
            int time_widget = mSettings.getInt("TIME_WIDGET_INT", 10) / 60000;
            editTextWidget.setText(time_widget + "");
        }

        // Runs after ram_before is taken, so the toast in show_toast can report the difference.
        onClear();
    }

    public void onClear () {
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Sorting by display label puts the checkboxes in alphabetical order of app names.
        Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

        for (final ApplicationInfo packageInfo : packages) {
            // One package name is skipped entirely. A second one opens DeleteLiteActivity instead
            // of getting a checkbox.
            if (packageInfo.packageName.equals("ru.alex.smith.ramcleaner_pro")) continue;

            if (packageInfo.packageName.equals("ru.alex.smith.ramcleaner_lite")) {
                Intent intent = new Intent(this, DeleteLiteActivity.class);
                startActivity(intent);
                continue;
            }

            final CheckBox newCheckbox= new CheckBox(this);
            String system = "";
            // FLAG_SYSTEM is the lowest bit, so comparing the masked value to 1 tests it. System
            // apps get a red label and a marker.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                system = " (System) ";
                newCheckbox.setTextColor(Color.parseColor("#f44336"));
            }

            newCheckbox.setText(packageInfo.loadLabel(getPackageManager()).toString() + system);
            if (mSettings.contains("APP_" + packageInfo.packageName)) {
                newCheckbox.setChecked(true);
                ignore_packages.add(packageInfo.packageName);
            }

            newCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking adds the package and unticking removes one occurrence of it. Nothing
                    // is saved until onClickSave.
                    if (newCheckbox.isChecked()) ignore_packages.add(packageInfo.packageName);
                    else ignore_packages.remove(packageInfo.packageName);
                    ignore_list.setText("");
                }
            });

            newCheckbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout)linearLayout).addView(newCheckbox);

            // Uses the same APP_ key test as the checkbox state, so ignored apps keep running and
            // every other app reaching this point is killed.
            if (!mSettings.contains("APP_"+packageInfo.packageName)) {
                mActivityManager.killBackgroundProcesses(packageInfo.packageName);
            }
        }

        // Measures memory again after the kills and shows the difference.
        show_toast();

        //запускаем сервис
        final Intent intent1 = new Intent(this, WidgetService.class);
        intent1.setAction(ACTION_START_TIMERS);
        startService(intent1);
    }

    public void onClickSave (View v) {
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();

        SharedPreferences.Editor editor = mSettings.edit();
        // Clearing first drops the APP_ keys of apps that are no longer ticked; the ignore list is
        // then rewritten from ignore_packages.
        editor.clear();
        // Negative input keeps the stored intervals, so they are written back after clear().
        if (mSettings.contains("TIME_INT")) editor.putInt("TIME_INT", mSettings.getInt("TIME_INT", 0));
        if (mSettings.contains("TIME_WIDGET_INT")) editor.putInt("TIME_WIDGET_INT", mSettings.getInt("TIME_WIDGET_INT", 0));
        for (int j=0; j < ignore_packages.size(); j++) {
            editor.putString("APP_"+ignore_packages.get(j), ignore_packages.get(j));
            editor.apply();
        }

        String time_string = editText.getText().toString();
        String time_widget_string = editTextWidget.getText().toString();

        // Empty or non-numeric text leaves the value at 0, and set_timer in WidgetService treats 0
        // as no alarm.
        float time_float=0;
        try {
            time_float = Float.parseFloat (time_string);
        } catch (NumberFormatException nfe) {
        };

        float time_widget_float=0;
        try {
            time_widget_float = Float.parseFloat (time_widget_string);
        } catch (NumberFormatException nfe) {
        };

        // Both fields must be non-negative. If either is negative, no new interval is written and
        // the alarms are not rescheduled.
        if (time_float>=0 && time_widget_float>=0) {
            // Fractions are truncated to whole minutes: 1.5 becomes 1, giving 60000 ms.
            int time_minutes = (int) time_float;
            int time_seconds = time_minutes * 60;
            int time_ms = time_seconds * 1000;
            editor.putInt("TIME_INT", time_ms);
            editor.apply();

            // The cast applies before the multiplication, so 2.9 becomes 2 and then 120 seconds.
            int time_widget_seconds = (int) time_widget_float * 60;
            int time_widget_ms = time_widget_seconds * 1000;
            editor.putInt("TIME_WIDGET_INT", time_widget_ms);
            editor.apply();

            // Restarts both alarms with the values just written.
            final Intent intent1 = new Intent(this, WidgetService.class);
            intent1.setAction(ACTION_START_TIMERS);
            startService(intent1);
        }
    }

    /**
     * Reads memory again and reports the freed megabytes, ram_before minus the new usage and
     * floored at 0, along with current usage over total.
     */
    public void show_toast() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMegs = mi.totalMem / del;
        ram_after = totalMegs - mi.availMem / del;
        cleared = ram_before - ram_after;
        if (cleared < 0) cleared = 0;
        Toast.makeText(this, getString(R.string.cleared) + ": " + cleared + " MB" + "\n" + getString(R.string.use) + ": " + ram_after + " / " + totalMegs, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Opens the app's store page through whichever activity handles ACTION_VIEW for the
            // URL.
            case R.id.action_rate: String url = "https://play.google.com/store/apps/details?id=ru.alex.smith.ramcleaner_pro";
                Intent intent_rate = new Intent(Intent.ACTION_VIEW);
                intent_rate.setData(Uri.parse(url));
                startActivity(intent_rate);
                break;
            case R.id.action_about: Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            // Other items go to the platform's default handling; handled items return true below.
            default: return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
