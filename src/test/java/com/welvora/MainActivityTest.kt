/*
 * Drives MainActivity and FreeActivity through Robolectric as a user would. An ObdAdapter answers
 * the app's commands, either over a loopback socket or over the streams of Robolectric's Bluetooth
 * socket. The tests check results in toasts, dialogs, views and the "prefs" preferences. Before
 * each test, phone() gives the device an ANDROID_ID, one paired adapter named OBDII, Bluetooth
 * switched on and UTC, and clock() sets the time of day. A start writes a time into the time text,
 * clicks start, then polls the looper in result() until a toast or the result dialog's message
 * appears.
 */
package com.welvora

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renstarterfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.ObdAdapter
import standin.UsageServer
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

// Instrumented, the app's calls of System.currentTimeMillis() read Robolectric's clock.
@Config(instrumentedPackages = ["com.welvora"])
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * Runs before every test, because each test starts on a fresh application with no ANDROID_ID,
     * no paired device and Bluetooth not set up.
     */
    @Before
    fun device() = phone(app)

    /**
     * setup() runs create, start and resume and makes the activity visible, so the work of
     * onCreate and onResume is done before the test looks.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Sets the wall clock to DAY plus the time's seconds of day in milliseconds. For example,
     * "10:00" gives DAY + 36 000 000, which phone()'s UTC zone shows as 10:00.
     */
    private fun clock(time: String) =
        SystemClock.setCurrentTimeMillis(DAY + org.threeten.bp.LocalTime.parse(time).toSecondOfDay() * 1000L)

    /** The adapter's stand-in on a local port, with the Wi-Fi settings pointed at it. */
    private fun wifiAdapter(adapter: ObdAdapter?, listen: Boolean = true): ServerSocket {
        // Port 0 lets the system pick a free port, so tests never collide. The backlog of 50 lets
        // the app's connect succeed even when nothing is accepting yet.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // With no adapter, or with listen false, the app connects but gets no answer to its
        // commands.
        if (adapter != null && listen) thread(isDaemon = true) { adapter.listen(server) }
        // The activity reads these settings while it starts. That is why tests that move the port
        // after launch also set MainActivity.btPort.
        prefs.edit().putBoolean("isWF", true).putString("btIP", "127.0.0.1")
            .putString("btPort", server.localPort.toString()).apply()
        return server
    }

    /** The adapter's stand-in answering on the streams of the Bluetooth socket that the app opens. */
    private fun bluetoothAdapter(adapter: ObdAdapter) = thread(isDaemon = true) {
        // The field is static and read with get(null). Polling every 5 ms finds the socket as soon
        // as the app opens it, so this thread may start before the click.
        val field = MainActivity::class.java.getDeclaredField("bluetoothSocket").apply { isAccessible = true }
        var socket: BluetoothSocket? = null
        while (socket == null) {
            Thread.sleep(5)
            socket = field.get(null) as BluetoothSocket?
        }
        // The shadow's outputStreamSink holds what the app writes and inputStreamFeeder is what
        // the app reads. The adapter therefore reads the first and answers into the second.
        val shadow: ShadowBluetoothSocket = Shadow.extract(socket)
        try {
            adapter.serve(shadow.outputStreamSink, shadow.inputStreamFeeder)
        } catch (e: IOException) {
            // the app closed the socket
        }
    }

    private fun start(activity: MainActivity, time: String): String {
        activity.findViewById<TextView>(R.id.timeText).text = time
        // Clearing old toasts stops a toast from an earlier start from being taken as this start's
        // result.
        ShadowToast.reset()
        activity.findViewById<Button>(R.id.btStart).performClick()
        return result()
    }

    /** Runs the main looper until a toast or the result dialog shows, and gives its text. */
    private fun result(): String {
        // Runs up to 200 rounds of 50 ms, about ten seconds. Each round first runs the main looper
        // so posted results reach the screen, and a toast is checked before the dialog.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            // Only an AlertDialog whose message text is non-empty counts as a result.
            val message = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)
            if (message != null && message.text.isNotEmpty()) return message.text.toString()
            Thread.sleep(50)
        }
        throw AssertionError("no result shown")
    }

    @Test
    fun mainScreenShowsStoredSettingsAndFallsBackToThePairedObdii() {
        // The stored adapter "ELM" is not among phone()'s paired devices, so the assertions expect
        // the app to take the paired OBDII at ADAPTER_ADDRESS instead.
        prefs.edit().putString("presets", "06:30||07:15").putBoolean("saveTime", true).putString("time", "07:15")
            .putString("btName", "ELM").putString("btAddr", "AA:BB:CC:DD:EE:FF").apply()
        val activity = launch().get()
        assertEquals("07:15", activity.findViewById<TextView>(R.id.timeText).text.toString())
        assertEquals("Renault Starter", activity.findViewById<TextView>(R.id.textLogo).text.toString())
        // The stored "06:30||07:15" is split on "||" into the two presets shown in the list.
        assertEquals(listOf("06:30", "07:15"), activity.presets)
        assertEquals(2, activity.findViewById<ListView>(R.id.timeList).adapter.count)
        assertEquals("OBDII", MainActivity.btName)
        assertEquals(ADAPTER_ADDRESS, MainActivity.btAddress)
        assertTrue(activity.findViewById<ImageButton>(R.id.btSet).isEnabled)
    }

    @Test
    fun withoutBluetoothTheAppKeepsToWifi() {
        // Without Bluetooth, the launch toasts that Bluetooth is unsupported and switches the app
        // to Wi-Fi only.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch()
        assertEquals("this device doesn't support bluetooth", ShadowToast.getTextOfLatestToast())
        assertTrue(MainActivity.useWifi)
        assertTrue(MainActivity.onlyWifi)
        // a new process with Wi-Fi stored
        MainActivity.onlyWifi = false
        // Bluetooth is still missing and Wi-Fi is now stored, so the second launch must set
        // onlyWifi again.
        prefs.edit().putBoolean("isWF", true).apply()
        launch()
        assertTrue(MainActivity.onlyWifi)
    }

    @Test
    fun bluetoothOffIsAskedToBeTurnedOn() {
        prefs.edit().putString("btName", "OBDII").putString("btAddr", ADAPTER_ADDRESS).apply()
        // With Bluetooth off, the launch asks for it to be turned on. A start then asks again and
        // shows tr_bt_on instead of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = launch().get()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        clock("10:00")
        assertEquals(app.getString(R.string.tr_bt_on), start(activity, "11:00"))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun timePickerWritesTheChosenTime() {
        val activity = launch().get()
        activity.findViewById<TextView>(R.id.timeText).performClick()
        // Clicking the time text opens a time picker. Hour 6 and minute 5 come back as "06:05",
        // with both fields padded to two digits.
        val picker = ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
        picker.updateTime(6, 5)
        picker.getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        assertEquals("06:05", activity.findViewById<TextView>(R.id.timeText).text.toString())
    }

    @Test
    fun presetsAreAddedSortedPickedAndDeleted() {
        val activity = launch().get()
        val time = activity.findViewById<TextView>(R.id.timeText)
        val list = activity.findViewById<ListView>(R.id.timeList)
        // The presets are added out of order but stored sorted and joined by "||".
        for (t in listOf("07:15", "06:30")) {
            time.text = t
            activity.findViewById<ImageButton>(R.id.btAdd).performClick()
        }
        assertEquals("06:30||07:15", prefs.getString("presets", ""))
        activity.findViewById<ImageButton>(R.id.btDel).performClick() // nothing picked yet
        assertEquals(2, list.adapter.count)
        // Unticking the box first shows that picking a preset ticks it again.
        activity.findViewById<CheckBox>(R.id.startCheck).isChecked = false
        // Position 1 of the sorted list is 07:15, which is written into the time text.
        list.performItemClick(null, 1, 1)
        assertTrue(activity.findViewById<CheckBox>(R.id.startCheck).isChecked)
        assertEquals("07:15", time.text.toString())
        // Delete removes the picked preset, leaving 06:30 in prefs and one row in the list.
        activity.findViewById<ImageButton>(R.id.btDel).performClick()
        assertEquals("06:30", prefs.getString("presets", ""))
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun untickingTheStartBoxDisablesTheTimeControls() {
        val activity = launch().get()
        val time = activity.findViewById<TextView>(R.id.timeText)
        time.text = "07:15"
        // Unticking shows "--:--" and disables the time controls. Ticking again brings back the
        // time that was typed before.
        activity.findViewById<CheckBox>(R.id.startCheck).performClick()
        assertEquals("--:--", time.text.toString())
        for (id in listOf(R.id.timeButton, R.id.timeText, R.id.sw2hr, R.id.btAdd, R.id.btDel)) {
            assertFalse(activity.findViewById<android.view.View>(id).isEnabled)
        }
        activity.findViewById<CheckBox>(R.id.startCheck).performClick()
        assertEquals("07:15", time.text.toString())
        assertTrue(activity.findViewById<ImageButton>(R.id.btAdd).isEnabled)
    }

    @Test
    fun wifiStartAcrossMidnightSendsTheStartCodeAndShowsTheResult() {
        // 22:30 to 01:00 crosses midnight, so the start is taken as the next day's 01:00, 2 h 30
        // min ahead, as the result text shows.
        val adapter = ObdAdapter(false)
        wifiAdapter(adapter)
        val activity = launch().get()
        clock("22:30")
        val result = start(activity, "01:00")
        // Twelve command lines reach the adapter, and the last one carries the start. The
        // unticked-box test sees eleven lines, which is every line but that last one.
        assertEquals(12, adapter.received.size)
        assertEquals("1190", adapter.received.last())
        assertEquals("${app.getString(R.string.succ)} 2 ${app.getString(R.string.succH)} 30 ${app.getString(R.string.succM)} #", result)
        // A successful start is counted once in appTry and once in appSucc.
        assertEquals(1, prefs.getInt("appTry", 0))
        assertEquals(1, prefs.getInt("appSucc", 0))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // OK on the result dialog dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun bluetoothStartWithTheTwoHourSwitchGoesThroughThePairedAdapter() {
        prefs.edit().putString("btName", "OBDII").putString("btAddr", ADAPTER_ADDRESS).apply()
        val adapter = ObdAdapter(false)
        val activity = launch().get()
        // Bluetooth is the mode here because nothing Wi-Fi is stored. The helper thread waits for
        // the app's socket, so it can be started before the click.
        activity.findViewById<Switch>(R.id.sw2hr).isChecked = true
        clock("10:00")
        bluetoothAdapter(adapter)
        assertEquals("${app.getString(R.string.succ)} 0 ${app.getString(R.string.succH)} 21 ${app.getString(R.string.succM)} #", start(activity, "10:20"))
        assertEquals("0178", adapter.received.last())
    }

    @Test
    fun startIsRefusedByItsRules() {
        // No devices are paired, so no adapter is chosen and the first start is refused with
        // choose_adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf())
        val activity = launch().get()
        clock("10:00")
        assertEquals(app.getString(R.string.choose_adapter), start(activity, "11:00"))
        // Naming an adapter gets past that rule. 10:00 to 10:14 is 14 minutes, under the 15-minute
        // minimum.
        MainActivity.btName = "OBDII"
        assertEquals(app.getString(R.string.atLeast15min), start(activity, "10:14"))
        // Refused starts are not counted as tries.
        assertEquals(0, prefs.getInt("appTry", 0))
        // 13:10 is 3 h 10 min ahead. That is past the free build's limit, which the Wi-Fi test's 2
        // h 30 min start gets through, so FreeActivity opens instead of a start.
        activity.findViewById<TextView>(R.id.timeText).text = "13:10"
        activity.findViewById<Button>(R.id.btStart).performClick()
        assertEquals(FreeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val free = Robolectric.buildActivity(FreeActivity::class.java).setup().get()
        free.findViewById<Button>(R.id.btBack).performClick()
        assertTrue(free.isFinishing)
    }

    @Test
    fun canErrorAndLostOrRefusedConnectionsShowToasts() {
        // This adapter answers every data line with CAN ERROR. The toast carries the adapter's
        // reply along with its prompt, "CAN ERROR>".
        wifiAdapter(ObdAdapter(true))
        prefs.edit().putString("ad", "=").apply()
        val activity = launch().get()
        clock("10:00")
        assertEquals("${app.getString(R.string.can_error)} CAN ERROR>", start(activity, "11:00"))
        // A start that fails on the adapter is not counted as a success.
        assertEquals(0, prefs.getInt("appSucc", 0))
        // A closed port refuses the connection. The activity read its port at launch, so
        // MainActivity.btPort is pointed at the new port directly.
        wifiAdapter(null).close()
        MainActivity.btPort = prefs.getString("btPort", "")!!
        assertTrue(start(activity, "11:00").startsWith(app.getString(R.string.connectError)))
        // The server reads the first command line and then hangs up. With reset true it sends a
        // reset; otherwise an ordinary close ends the stream. Both cases must end in connectError.
        for (reset in listOf(true, false)) {
            val lost = wifiAdapter(null)
            MainActivity.btPort = lost.localPort.toString()
            thread(isDaemon = true) {
                lost.accept().use {
                    it.getInputStream().bufferedReader().readLine()
                    if (reset) it.setSoLinger(true, 0) // hangs up with a reset, else ends the stream
                }
            }
            assertTrue(start(activity, "11:00").startsWith(app.getString(R.string.connectError)))
        }
    }

    @Test
    fun untickedStartBoxOnlySetsTheAdapterUpAndCancels() {
        val adapter = ObdAdapter(false)
        wifiAdapter(adapter)
        val activity = launch().get()
        // With the start box unticked, the adapter is still set up with eleven command lines. No
        // start line is sent and the start is reported as canceled.
        activity.findViewById<CheckBox>(R.id.startCheck).performClick()
        assertEquals(app.getString(R.string.start_canceled), start(activity, "--:--"))
        assertEquals(11, adapter.received.size)
    }

    @Test
    fun syncStoresWhatTheUsageServerAnswersAndABlockedInstallCannotStart() {
        // The usage server knows the device by its ANDROID_ID, Base64-encoded without line breaks.
        // Blocking that did and answering ad "=" lets the test check that both values reach the
        // prefs.
        val did = Base64.encodeToString(ANDROID_ID.toByteArray(), Base64.NO_WRAP)
        val usage = UsageServer(listOf(did), "=")
        val server = usage.start()
        try {
            val activity = launch().get()
            // The sync runs off the main thread at launch. This waits up to 100 × 50 ms for apkID
            // to be stored.
            repeat(100) { if (prefs.getString("apkID", "") == "") Thread.sleep(50) }
            // A fresh server gives its first device ID 1.
            assertEquals("1", prefs.getString("apkID", ""))
            assertTrue(prefs.getBoolean("apkBlock", false))
            assertEquals("=", prefs.getString("ad", ""))
            assertTrue(usage.reports.containsKey(did))
            // A start on a blocked install ends in "error".
            assertEquals("error", start(activity, "11:00"))
        } finally {
            // The server listens on a fixed port, so it must be stopped even when an assertion
            // fails, or later tests cannot bind it.
            server.stop(0)
        }
    }

    @Test
    fun stateIsKeptOnPauseAndRecreate() {
        val controller = launch()
        controller.get().findViewById<TextView>(R.id.timeText).text = "07:15"
        controller.get().findViewById<CheckBox>(R.id.startCheck).performClick()
        // Pausing stores the time typed before unticking, 07:15, not the "--:--" on screen.
        controller.pause()
        assertEquals("07:15", prefs.getString("time", ""))
        // After recreate, the unticked box and "--:--" are restored.
        controller.resume().recreate()
        assertEquals("--:--", controller.get().findViewById<TextView>(R.id.timeText).text.toString())
        assertFalse(controller.get().findViewById<CheckBox>(R.id.startCheck).isChecked)
    }

    @Test
    fun loadingDialogIsHiddenOnPauseAndShownOnResume() {
        val adapter = ObdAdapter(false)
        // The connection sits in the backlog and gets no answers. The start therefore hangs with
        // its loading dialog shown until the adapter starts listening below.
        val server = wifiAdapter(adapter, listen = false)
        val controller = launch()
        clock("10:00")
        controller.get().findViewById<TextView>(R.id.timeText).text = "11:00"
        controller.get().findViewById<Button>(R.id.btStart).performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        controller.pause()
        assertFalse(loading.isShowing)
        controller.resume()
        assertTrue(loading.isShowing)
        // Once answers arrive, the start finishes, its result shows and the loading dialog is
        // dismissed.
        thread(isDaemon = true) { adapter.listen(server) }
        result()
        assertFalse(loading.isShowing)
    }

    @Test
    fun exitButtonClosesTheApp() {
        val activity = launch().get()
        activity.findViewById<Button>(R.id.btExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun decryptReadsHexOfAesEcb() {
        // The key is built from two string resources around "5". The text is encrypted with
        // AES/ECB/PKCS5Padding and each byte written as two uppercase hex digits, the form that
        // decrypt must read back.
        val key = app.getString(R.string.sttr12) + "5" + app.getString(R.string.sttr0)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        val hex = cipher.doFinal("a line of the test".toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals("a line of the test", MainActivity.decrypt(app, hex))
    }

    companion object {
        /** What a phone has and Robolectric's device lacks: an ANDROID_ID and a paired adapter; UTC. */
        fun phone(app: Context) {
            // UTC makes clock()'s millisecond values show as the same time of day inside the app.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
            // One bonded device named OBDII at ADAPTER_ADDRESS. The app falls back to it, and the
            // settings list shows it first.
            val paired = ShadowBluetoothDevice.newInstance(ADAPTER_ADDRESS)
            shadowOf(paired).setName("OBDII")
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(paired))
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            MainActivity.onlyWifi = false // a new process
        }

        const val ANDROID_ID = "5a1e0c3b9d7f2468"
        const val ADAPTER_ADDRESS = "00:11:22:33:44:55"
        /**
         * DAY is 20 000 whole days of 86 400 000 ms after the epoch. It falls on a UTC midnight,
         * so clock() only has to add the time of day.
         */
        const val DAY = 20_000L * 86_400_000
    }
}
