/*
 * Shows the activity_free layout; its back button calls finish(), which returns the user to the
 * screen that started it. In the tests, that screen is the main screen.
 */
package com.welvora

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.renstarterfree.R

/**
 * Tells the free build's limit on how far ahead a start may be set.
 */
class FreeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free)
        findViewById<Button>(R.id.btBack).setOnClickListener {
            finish()
        }
    }
}
