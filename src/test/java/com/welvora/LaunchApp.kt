/*
 * Makes one run through startup with no assertions and prints what it sees. The usage server is
 * started and the preferences are written before the launch, because the app reads both while it
 * starts. The sleep and the looper idle come afterwards, so the server's reply is stored and
 * posted UI work has run before anything is printed.
 */
package com.welvora

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.UsageServer

/**
 * Starts the app as Android does, from the manifest's launcher activity, with the usage server's
 * stand-in running, and prints the ids and texts of the main screen's views. Not part of the
 * test suite: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        // No device is blocked and the ad value is empty, so this device only gets an ID. The
        // server's port is fixed, so it is stopped at the end.
        val server = UsageServer(listOf(), "").start()
        val context = RuntimeEnvironment.getApplication()
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c3b9d7f2468")
        // What a user who saved a time and two presets has stored.
        val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("saveTime", true).putString("time", "07:15").putString("presets", "06:30||07:15").apply()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // This gives the sync time to post to the server and store its answer. Idling the looper
        // then runs the UI work it posted.
        Thread.sleep(2000)
        ShadowLooper.idleMainLooper()
        println("== ${intent.component!!.flattenToShortString()}")
        show(activity.window.decorView.findViewById(android.R.id.content)!!)
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("usage ID from the server: ${prefs.getString("apkID", "")}")
        server.stop(0)
    }

    private fun show(view: View) {
        // App resource ids carry the package id 0x7f in their top byte. Only views with the app's
        // own ids are printed, not framework views or views without an id.
        if (view.id != View.NO_ID && view.id > 0x7f000000) {
            val state = if (view is Checkable) " checked=${view.isChecked}" else ""
            val text = if (view is TextView) " \"${view.text}\"" else ""
            println("${view.resources.getResourceEntryName(view.id)} ${view.javaClass.simpleName}$text$state enabled=${view.isEnabled}")
        }
        // A list prints its adapter's items rather than walking its child rows.
        if (view is ListView) {
            for (i in 0 until view.adapter.count) println("  ${view.adapter.getItem(i)}")
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
