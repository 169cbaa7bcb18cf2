/*
 * Shows the activity_delete_lite layout and nothing else; MainActivity opens it when one
 * particular package is installed.
 */
package com.dalvenia.alrilix.yandexmail;

import android.app.Activity;
import android.os.Bundle;

public class DeleteLiteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_lite);
    }
}
