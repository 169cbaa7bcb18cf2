package ru.alrilix.dalvenia.ramcleaner_pro

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Only shows its layout. Both MainActivities open it from the About menu item.
 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
