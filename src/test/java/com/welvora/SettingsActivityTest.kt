/*
 * Drives SettingsActivity as reached from the main screen's settings button. The tests cover
 * picking the paired adapter, switching to Wi-Fi, the save-time switch, and the values stored for
 * a blank IP and port. They also cover the missing-Bluetooth case and the code dialog that lifts
 * the free build's limit. Each test starts from phone()'s device, and openSettings hands back the
 * main activity too, so a test can return to it.
 */
package com.welvora

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renstarterfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Before
    fun device() = MainActivityTest.phone(app)

    /** Opens the settings from the main screen's settings button, as a user does. */
    private fun openSettings(): Pair<MainActivity, ActivityController<SettingsActivity>> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ImageButton>(R.id.btSet).performClick()
        // The settings activity is built from the intent that the main activity started, so it
        // receives whatever that intent carries.
        return Pair(main, Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup())
    }

    private fun dialogInput(dialog: AlertDialog): EditText {
        // Searches the dialog's views depth first and returns the first EditText. The !! fails the
        // test if the dialog has none.
        fun find(view: View): EditText? =
            view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun settingsStoreTheAdapterTheModeAndTheAddress() {
        val controller = openSettings().second
        val settings = controller.get()
        assertEquals("1.0free", settings.findViewById<TextView>(R.id.textVer).text.toString())
        assertEquals(View.GONE, settings.findViewById<ImageButton>(R.id.btInfo).visibility)
        // The list dialog offers the paired devices. Item 0 is phone()'s OBDII, and picking it
        // stores its name and address.
        settings.findViewById<EditText>(R.id.btText).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("OBDII", prefs.getString("btName", ""))
        assertEquals(MainActivityTest.ADAPTER_ADDRESS, prefs.getString("btAddr", ""))
        // Choosing Wi-Fi stores isWF and swaps the Bluetooth layout for the Wi-Fi one.
        settings.findViewById<RadioButton>(R.id.wfRadio).performClick()
        assertTrue(prefs.getBoolean("isWF", false))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btLayout).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.wfLayout).visibility)
        settings.findViewById<Switch>(R.id.btSave).performClick()
        assertTrue(prefs.getBoolean("saveTime", false))
        settings.findViewById<EditText>(R.id.textIP).setText(" ")
        settings.findViewById<EditText>(R.id.textPort).setText("")
        settings.findViewById<ImageButton>(R.id.btBack).performClick()
        assertTrue(settings.isFinishing)
        controller.pause()
        assertEquals("192.168.0.10", prefs.getString("btIP", ""))
        assertEquals("35000", prefs.getString("btPort", ""))
    }

    @Test
    fun bluetoothCannotBeChosenWithoutAnAdapter() {
        // Without Bluetooth, the Bluetooth radio is disabled and Wi-Fi is checked.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val settings = openSettings().second.get()
        assertFalse(settings.findViewById<RadioButton>(R.id.btRadio).isEnabled)
        assertTrue(settings.findViewById<RadioButton>(R.id.wfRadio).isChecked)
    }

    /**
     * Instrumenting com.welvora makes both the app's clock and this test's Date() read
     * Robolectric's clock, so both see the same weekday. Under ru-rRU, with Wi-Fi stored, the info
     * button is shown.
     */
    @Test
    @Config(qualifiers = "ru-rRU", instrumentedPackages = ["com.welvora"])
    fun codeDialogOfTodaysWeekdayLiftsTheFreeLimit() {
        prefs.edit().putBoolean("isWF", true).putString("btIP", "127.0.0.1").putString("btPort", "9").apply()
        val (main, controller) = openSettings()
        val settings = controller.get()
        val info = settings.findViewById<ImageButton>(R.id.btInfo)
        assertEquals(View.VISIBLE, info.visibility)
        // Ten clicks come first. Each pass below clicks once more and takes the dialog shown then.
        repeat(10) { info.performClick() }
        // "x" is a wrong code and leaves fru empty. The Russian name of today's weekday, as the
        // EEEE pattern gives it, is accepted.
        for (code in listOf("x", SimpleDateFormat("EEEE", Locale("ru")).format(Date()))) {
            info.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialogInput(dialog).setText(code)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            if (code == "x") assertEquals("", prefs.getString("fru", ""))
        }
        // The accepted code stores this value in fru and closes the settings.
        assertEquals("AA:BB:CC:11:22:33", prefs.getString("fru", ""))
        assertTrue(settings.isFinishing)
        // A start 3 h 10 min ahead now goes on to the adapter instead of FreeActivity.
        android.os.SystemClock.setCurrentTimeMillis(MainActivityTest.DAY + 10 * 3_600_000)
        main.findViewById<TextView>(R.id.timeText).text = "13:10"
        main.findViewById<Button>(R.id.btStart).performClick()
        // No activity is started, so the start is not sent to FreeActivity.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
