/*
 * Lets the user pick a time of day, turns the minutes until then into a short hex code, and sends
 * that code after a fixed series of commands to an adapter reached over Bluetooth RFCOMM or a TCP
 * socket. onCreate loads settings and presets from SharedPreferences into companion-object fields,
 * starts a once-a-day server sync and wires the list, time picker, preset and settings buttons.
 * onClickSetBt calls prepareStart, which checks the input, sets startCode and durationMinutes,
 * counts the attempt and launches BluetoothTask. That task shows the shared progress dialog, talks
 * to the adapter on a background thread, closes the connection and reports the outcome. Most state
 * lives in the companion object, so the activity, the task and other classes all read and write
 * the same fields.
 */
package com.welvora

import android.app.TimePickerDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.bluetooth.BluetoothInitCoroutine
import app.bluetooth.DialogClickListener
import com.jakewharton.threetenabp.AndroidThreeTen
import com.renstarterfree.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only by findPairedDevices; the settings button calls that first, and because this
     * is lateinit, reading it before any such call throws.
     */
    private lateinit var pairedDevices: Set<BluetoothDevice>
    /**
     * Preset entries for timeList, loaded in onCreate by splitting the stored string on delim. A
     * list click takes the first five characters as the HH:mm time, so each entry must start in
     * that form.
     */
    var presets: MutableList<String> = ArrayList()
    var selectedTime = ""
    /**
     * Keeps the time text while startCheck is unchecked and the field shows "--:--", so checking
     * it again can put the time back; onPause stores it in that state.
     */
    private var savedTime = ""

    @Suppress("unused")
    fun onClickExitButton(v: View) {
        finish()
    }

    @Suppress("unused")
    fun onClickSetBt(v: View) {
        // While apkBlocked is set, the toast reads "error" and nothing starts. Otherwise a null
        // from prepareStart means the task was launched or FreeActivity opened, and no toast is
        // shown.
        var s = "error"
        if (!apkBlocked) {
            s = prepareStart() ?: return
        }
        showToast(s)
    }

    /**
     * Returns a message to toast, or null once BluetoothTask has been launched or FreeActivity
     * opened. It writes startCode and durationMinutes into the companion object, where
     * BluetoothTask and its onPostExecute read them later.
     */
    private fun prepareStart(): String? {
        // Bluetooth mode needs a chosen adapter name; Wi-Fi mode skips this check.
        if (!useWifi) {
            if (btName.isBlank()) {
                return this.getString(R.string.choose_adapter)
            }
        }
        if (findViewById<CheckBox>(R.id.startCheck).isChecked) {
            sw2hrEnabled = findViewById<Switch>(R.id.sw2hr).isChecked
            var stime = findViewById<TextView>(R.id.timeText).text.toString()
            // Maps Arabic-Indic digits U+0660 to U+0669 to ASCII digits, because LocalTime.parse
            // needs ASCII and some locales show the time with those digits.
            stime = stime.replace("\u0661", "1").replace("\u0662", "2").replace("\u0663", "3")
                .replace("\u0664", "4").replace("\u0665", "5").replace("\u0666", "6").replace("\u0667", "7")
                .replace("\u0668", "8").replace("\u0669", "9").replace("\u0660", "0")
            val stime2: LocalTime = LocalTime.parse(stime)
            val dateTime = Instant.ofEpochMilli(System.currentTimeMillis())
            val offset = ZoneId.systemDefault().rules.getOffset(dateTime)
            // Seconds since local midnight: epoch seconds modulo one day plus the zone offset,
            // wrapped into 0..86399. At 23:30 UTC with offset +3600, (84600 + 3600) % 86400 =
            // 1800, i.e. 00:30. With offset -18000 at 01:00 UTC, 3600 - 18000 = -14400, and the
            // fix below gives 72000, i.e. 20:00.
            var sn = (dateTime.epochSecond % 86400 + offset.totalSeconds) % 86400
            if (sn < 0) {
                sn += 86400
            }
            // Keeps the sub-second part, so the minute counts below truncate the partial current
            // minute.
            val nTime = LocalTime.ofSecondOfDay(sn).withNano(dateTime.nano)
            val sdif: Long
            // Whole minutes until the target plus one; a target earlier in the day is taken as
            // tomorrow. At 10:00:30 with target 12:30, 149 m 30 s truncates to 149, so sdif is
            // 150. At 23:00:30 with target 01:00, 58 minutes to 23:59 plus 60 minutes to 01:00
            // plus 1 gives 119.
            if (Duration.between(nTime, stime2).toMinutes() < 0) {
                sdif = Duration.between(nTime, LocalTime.parse("23:59")).toMinutes() +
                        Duration.between(LocalTime.parse("00:00"), stime2).toMinutes() + 1
            } else
                sdif = Duration.between(nTime, stime2).toMinutes() + 1
            // Builds that are neither full nor russianFree allow at most 185 minutes; anything
            // longer opens FreeActivity and starts nothing.
            if (!fullVersion && !russianFree) {
                if (sdif > 185) {
                    startActivity(Intent(this, FreeActivity::class.java))
                    return null
                }
            }
            durationMinutes = sdif.toInt()
            // Run length is encoded as (minutes - 10) * 2 + 1 in three upper-case hex digits, then
            // "0" or "8" from the sw2hr switch. For 120 minutes: 221 = 0xDD, giving "0DD" and,
            // with the switch off, startCode "0DD0". A full day, 1440, gives 2861 = 0xB2D, which
            // still fits three digits.
            val dur2 = (durationMinutes - 10) * 2 + 1
            val duration = String.format("%03x", dur2).uppercase()
            startCode= duration + if (!sw2hrEnabled) { "0" } else { "8" }
            // This check runs after startCode and durationMinutes are set, so they keep the short
            // value, but the message is returned before any task starts.
            if (sdif <= 15) {
                return this.getString(R.string.atLeast15min)
            }
        } else {
            // "-" tells BluetoothTask to skip the start command and onPostExecute to report a
            // cancel.
            startCode = "-"
        }
        // Counts every attempt that passes the checks above; syncWithServer sends it with the
        // success count as st.
        var ttr = prefs.getInt(KEY_APP_TRY, 0)
        prefs.edit().putInt(KEY_APP_TRY, ++ttr).apply()
        if (!useWifi) {
            // The enable request is not waited for: the check just below runs at once and still
            // sees Bluetooth off, so the user gets tr_bt_on and taps again once it is on.
            if (!bluetoothAdapter!!.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, requestCodeBt)
            }
        }
        if (!useWifi) {
            if (!bluetoothAdapter!!.isEnabled) {
                return this.getString(R.string.tr_bt_on)
            }
        }
        // AsyncTask runs communicate off the main thread; prepareStart returns at once.
        BluetoothTask(this).execute()
        return null
    }

    @JvmOverloads
    fun showToast(message: String, length: Int = Toast.LENGTH_LONG) =
        Toast.makeText(this, message, length).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // ANDROID_ID bytes, Base64-encoded without line breaks, are sent to the server as did.
        val rawId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID).toByteArray()
        MainActivity.deviceId = Base64.encodeToString(rawId, Base64.NO_WRAP)
        val installerPackage = packageManager.getInstallerPackageName(packageName)
        // "_" when no installer is recorded, "GP" for the com.android.vending prefix, otherwise
        // the installer package name as is.
        installer = if (installerPackage == null) "_" else if (installerPackage.startsWith("com.android.vending")) "GP" else installerPackage
        log("ins", "Installer: $installer")
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        androidRelease = Build.VERSION.RELEASE.trim()
        locale = Locale.getDefault().toString().trim()
        supportActionBar?.hide()
        prefs = getSharedPreferences(
            PREFERENCE_FILE_KEY,
            Context.MODE_PRIVATE
        )
        presets.clear()
        val storedPresets= prefs.getString(KEY_PRESETS, "")
        // Only a stored string longer than four characters is split, so an empty value leaves an
        // empty list rather than one blank entry.
        if (storedPresets!= null && storedPresets.length >4) {
            presets = ArrayList(storedPresets.split(delim))
        }
        // Default time is now plus one hour as HH:mm; when saveTime is true, the stored KEY_TIME
        // wins and the default is only its fallback.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.HOUR, 1)
        val timeText = findViewById<TextView>(R.id.timeText)
        val time = SimpleDateFormat("HH:mm")
        timeText.text = if (prefs.getBoolean(KEY_SAVE_TIME, false))
            prefs.getString(KEY_TIME, time.format(calendar.time)) else time.format(calendar.time)
        findViewById<TextView>(R.id.textLogo).text = "Renault Starter"
        try {
            if (ver == "R") {
                findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.r_logo)
            }
        } catch(e: Exception) {
            showToast("lgex:$e")
        }
        // These companion fields are read later by BluetoothTask and passed to SettingsActivity as
        // extras.
        useWifi = prefs.getBoolean(KEY_IS_WIFI, false)
        btName = prefs.getString(KEY_BT_NAME, "").toString()
        btAddress = prefs.getString(KEY_BT_ADDRESS, "").toString()
        btIp = prefs.getString(KEY_BT_IP, "192.168.0.10").toString()
        btPort = prefs.getString(KEY_BT_PORT, "35000").toString()
        fullVersion = (flavor == "full"
                || flavor == "renfull")
        // russianFree needs the stored "fru" value to equal KEY_FREE_RUSSIAN_VALUE and the locale
        // to be exactly ru_RU.
        russianFree = prefs.getString(KEY_FREE_RUSSIAN, "")?.trim().toString() == KEY_FREE_RUSSIAN_VALUE && locale == "ru_RU"
        apkId = prefs.getString(KEY_APK_ID, "").toString()
        apkBlocked = prefs.getBoolean(KEY_APK_BLOCKED, false)
        // Sets up the ThreeTen time-zone data that prepareStart uses through
        // ZoneId.systemDefault().
        AndroidThreeTen.init(this)
        // One non-cancelable dialog, kept in the companion so BluetoothTask can show and dismiss
        // it and onPause and onResume can hide it and show it again.
        progressDialog = AlertDialog.Builder(this).run {
            setCancelable(false)
            setView(R.layout.layout_loading_dialog)
            create()
        }
        try {
            // The request runs on its own thread, so onCreate does not wait for the network.
            syncWithServer()
        } catch(e: Exception) {
            showToast("sendD: $e")
        }

        // runBlocking runs BluetoothInitCoroutine to completion on the main thread before the
        // views below are wired; the cast lets it be invoked as a suspend block on this scope.
        runBlocking {
            @Suppress("UNCHECKED_CAST")
            (BluetoothInitCoroutine(this@MainActivity, null) as suspend CoroutineScope.() -> Unit).invoke(this)
        }
        // ArrayAdapter keeps this list object, so entries changed through the adapter are the ones
        // the click handler reads from presets.
        val adapter = ArrayAdapter(this, R.layout.list_item, this.presets)
        findViewById<ListView>(R.id.timeList).adapter = adapter
        findViewById<ListView>(R.id.timeList).setOnItemClickListener { _, _, position, _ ->
            selectedTime = presets[position]
            // Checking the box first matters: if it was unchecked, its listener writes savedTime
            // into timeText, and the next line then overwrites that with the preset time.
            findViewById<CheckBox>(R.id.startCheck).isChecked = true
            findViewById<TextView>(R.id.timeText).text = presets[position].substring(0, 5)
        }
        // Both buttons share PresetClickListener with the same adapter; only the first argument, 0
        // or 1, tells them apart.
        findViewById<ImageButton>(R.id.btAdd).setOnClickListener(PresetClickListener(0,
            this,
            adapter
        ))
        findViewById<ImageButton>(R.id.btDel).setOnClickListener(PresetClickListener(1,
            this,
            adapter
        ))
        findViewById<ImageButton>(R.id.btSet).setOnClickListener {
            val settingIntent = Intent(this, SettingsActivity::class.java)
            // Refreshes pairedDevices and may auto-select or clear btName and btAddress before the
            // values below are read.
            findPairedDevices(this)
            var btList = ""
            var btAddr = ""
            if (!onlyWifi) {
                // Names and addresses go in two strings in the same device order, each entry
                // followed by delim, so splitting either one ends with an empty item.
                for (bt in pairedDevices) {
                    btList = btList + bt?.name.toString() + delim
                }
                for (bt in pairedDevices) {
                    btAddr = btAddr + bt?.address.toString() + delim
                }
            }
            settingIntent.putExtra("BTlist", btList)
            settingIntent.putExtra("BTaddr", btAddr)
            settingIntent.putExtra(KEY_BT_NAME, btName)
            settingIntent.putExtra("btAdress", btAddress)
            settingIntent.putExtra(KEY_BT_IP, btIp)
            settingIntent.putExtra(KEY_BT_PORT, btPort)
            settingIntent.putExtra(KEY_IS_WIFI, useWifi)
            settingIntent.putExtra("ver", versionTag)
            settingIntent.putExtra("onlyWF", onlyWifi)
            startActivity(settingIntent)
        }
        // The picker opens at the current clock time, not the time shown, and writes the chosen
        // time back as HH:mm.
        findViewById<ImageButton>(R.id.timeButton).setOnClickListener {
            val cal = Calendar.getInstance()
            val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                findViewById<TextView>(R.id.timeText).text = SimpleDateFormat("HH:mm").format(cal.time)
            }
            TimePickerDialog(this,
                timeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(this)).show()
        }
        // Unchecking keeps the time in savedTime and shows "--:--"; checking puts savedTime back.
        // The time controls and preset buttons follow the box state.
        findViewById<CheckBox>(R.id.startCheck).setOnCheckedChangeListener { _, _ ->
            val enabled = findViewById<CheckBox>(R.id.startCheck).isChecked
            if (enabled) {
                findViewById<TextView>(R.id.timeText).text = savedTime
                findViewById<TextView>(R.id.timeText).setTextColor(getColor(R.color.timeText))
            } else {
                savedTime = findViewById<TextView>(R.id.timeText).text.toString()
                findViewById<TextView>(R.id.timeText).text = "--:--"
                findViewById<TextView>(R.id.timeText).setTextColor(getColor(R.color.timeTextDis))
            }
            findViewById<ImageButton>(R.id.timeButton).isEnabled = enabled
            findViewById<TextView>(R.id.timeText).isEnabled = enabled
            findViewById<Switch>(R.id.sw2hr).isEnabled = enabled
            findViewById<ImageButton>(R.id.btAdd).isEnabled = enabled
            findViewById<ImageButton>(R.id.btDel).isEnabled = enabled
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_TIME_TEXT, findViewById<TextView>(R.id.timeText).text.toString())
        outState.putBoolean(KEY_START, findViewById<CheckBox>(R.id.startCheck).isChecked)
        super.onSaveInstanceState(outState)
    }

    @Suppress("unused")
    fun onTTClick(v: View) {
        findViewById<ImageButton>(R.id.timeButton).callOnClick()
    }

    override fun onPause() {
        super.onPause()
        // "--:--" means the start is switched off, so the time kept in savedTime is stored instead
        // of the placeholder.
        prefs.edit()
            .putString(KEY_TIME,
                if (!findViewById<TextView>(R.id.timeText).text.equals("--:--")) {
                    findViewById<TextView>(R.id.timeText).text.toString()
                } else {
                    savedTime
                })
            .apply()
        // The dialog is hidden while paused and dialogPending marks it, so onResume shows it again
        // if BluetoothTask was still running.
        if (progressDialog.isShowing) {
            dialogPending = true
            progressDialog.dismiss()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        findViewById<TextView>(R.id.timeText).text = savedInstanceState?.getString(KEY_TIME_TEXT)
        findViewById<CheckBox>(R.id.startCheck).isChecked = savedInstanceState!!.getBoolean(KEY_START)
    }

    override fun onResume() {
        super.onResume()
        if (dialogPending) {
            dialogPending = false
            progressDialog.show()
        }
    }

    /**
     * versionName followed by "full", "f" for russianFree, or "free"; sent to the server and
     * passed to SettingsActivity.
     */
    private val versionTag get() = "${packageManager.getPackageInfo(packageName, 0).versionName}${if (fullVersion) "full" else if (russianFree) "f" else "free"}"

    @Suppress("unused")
    fun syncWithServer() {
        val cal = Calendar.getInstance()
        val time = SimpleDateFormat("dd:MM:yyyy")
        val today = time.format(cal.time)
        // Syncs at most once per day, judged by the stored dd:MM:yyyy date, unless apkBlocked is
        // set or the stored ad value contains "=".
        if (today == prefs.getString(KEY_DATE, "") && !apkBlocked && prefs.getString(KEY_AD, "")?.contains("=") != true) return
        Thread {
            try {
                Thread.sleep(1000)
                // The request base comes from an encrypted string resource; device, version,
                // counters, transport and installer are appended as query fields, free-text values
                // URL-encoded.
                val posturl = decrypt(this@MainActivity, getString(R.string.sttr13)) +
                        URLEncoder.encode(locale, "UTF-8") +
                        "&vv=" +
                        ver +
                        versionTag +
                        "&ID=" +
                        apkId +
                        "&pvr=" +
                        URLEncoder.encode(androidRelease, "UTF-8") +
                        "&d=" +
                        URLEncoder.encode(deviceModel, "UTF-8") +
                        "&did=" +
                        URLEncoder.encode(MainActivity.deviceId, "UTF-8") +
                        "&h=" +
                        (if (apkBlocked) "H" else "") +
                        "&st=" +
                        prefs.getInt(KEY_APP_TRY, 0) +
                        "/" +
                        prefs.getInt(KEY_APP_SUCCESS, 0) +
                        "&wb=" +
                        (if (useWifi) "WF" else "BT") +
                                "&inst=" +
                                installer +
                                "&rr=123123123"
                // log discards its input, so these calls have no effect.
                log("dataread", posturl)
                val response = khttp.post(
                    url = posturl
                )
                log("dataread", "" + response.text)
                // Each field is read in its own try, so a missing key leaves that value empty
                // without losing the others.
                var id = ""
                try {
                    id = response.jsonObject.getString("ID").trim()
                } catch(e:Exception) {
                }
                var h = ""
                try {
                    h = response.jsonObject.getString("H").trim()
                } catch(e:Exception) {
                    log("dataread", "json E: $e")
                }
                var ad = ""
                try {
                    ad = response.jsonObject.getString("ad").trim()
                } catch(e:Exception) {
                    log("dataread", "json E: $e")
                }
                // Applied only when the reply has a non-blank ID. H equal to "1" sets apkBlocked,
                // and then the date is stored empty, so the next launch syncs again.
                if (id.isNotBlank()) {
                    apkId = id
                    apkBlocked = h == "1"
                    prefs.edit()
                        .putBoolean(KEY_APK_BLOCKED, apkBlocked)
                        .putString(KEY_APK_ID, apkId)
                        .putString(KEY_AD, ad)
                        .putString(KEY_DATE, if (!apkBlocked) today else "")
                        .apply()
                }
                // Reads ID again; a reply without it throws here, and the catch below only passes
                // it to log.
                log("dataread", "ID:" + response.jsonObject.getString("ID") + " " + today)
            } catch (e: Exception) {
                log("dataread", "e: $e")
            }
        }.start()
    }

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground runs communicate, and
     * onPostExecute reads the fields below to choose what to show.
     */
    private class BluetoothTask(private val context: Context) : AsyncTask<Void, Void, String>() {
        private var connectSuccess = true
        private var responseSuffix = ""
        private var lastResponse = ""
        private var errorMessage = ""
        /**
         * A new, unconnected Socket, so isConnected stays false in Bluetooth mode and the Wi-Fi
         * branches below are skipped.
         */
        private var wifiSocket = Socket()

        fun communicate(vararg params: Void): String? {
            // Eleven setup commands are decrypted from string resources and sent in this order
            // before the start command.
            val PF1 = decrypt(context, context.getString(R.string.sttr1))
            val PF2 = decrypt(context, context.getString(R.string.sttr2))
            val PF3 = decrypt(context, context.getString(R.string.sttr3))
            val PF4 = decrypt(context, context.getString(R.string.sttr4))
            val PF5 = decrypt(context, context.getString(R.string.sttr5))
            val PF6 = decrypt(context, context.getString(R.string.sttr6))
            val PF7 = decrypt(context, context.getString(R.string.sttr7))
            val PF8 = decrypt(context, context.getString(R.string.sttr8))
            val PF9 = decrypt(context, context.getString(R.string.sttr9))
            val PF10 = decrypt(context, context.getString(R.string.sttr10))
            val PF11 = decrypt(context, context.getString(R.string.sttr11))
            // Cleans a reply: removes "\r\r" and "\n", then turns each remaining "\r" into ";".
            // For example "41 00\rBE\r\r>" becomes "41 00;BE>".
            fun s(from: String): String {
                return from.replace("\r\r", "").replace("\n", "").replace("\r", ";")
            }
            // Sends one command ending in CR LF, then reads the reply in chunks of up to 32 chars
            // until the last chunk ends with '>'. Chunks are joined with "|". sdl is the wait in
            // ms before each read. A stream that ends before the '>' throws IOException.
            fun cmd(com: String, sdl:Long): String {
                val inputStream: InputStream
                val outputStream: OutputStream
                if (!useWifi) {
                    inputStream = bluetoothSocket!!.inputStream
                    outputStream = bluetoothSocket!!.outputStream
                } else {
                    inputStream = wifiSocket.getInputStream()
                    outputStream = wifiSocket.getOutputStream()
                }
                val inReader = inputStream.bufferedReader(Charsets.UTF_8)
                val outWriter = outputStream.bufferedWriter(Charsets.UTF_8)
                var data: Int
                var ret = ""
                outWriter.write("$com\r\n")
                outWriter.flush()
                val buffer = CharArray(32)
                Thread.sleep(sdl)
                data = inReader.read(buffer)
                // dropLast(32 - data) keeps only the chars read this time, dropping stale ones
                // left in the buffer. A first read of -1 drops all 32, and the blank that replaces
                // the empty string lets the loop run, where the next -1 throws.
                ret = buffer.joinToString("").dropLast(32 - data)
                Thread.sleep(sdl)
                if (ret.isEmpty()) ret = " "
                while (ret[ret.length - 1] != '>') {
                    Thread.sleep(sdl)
                    data = inReader.read(buffer)
                    if (data < 0) throw IOException("end of stream")
                    ret += "|" + buffer.joinToString("").dropLast(32 - data)
                }
                return ret
            }
            responseSuffix = ""
            if (!useWifi) {
                // An open Bluetooth socket is reused only while connectionActive; otherwise a new
                // SPP socket is made to btAddress, with discovery stopped before connect().
                if (bluetoothSocket == null || !connectionActive) {
                    try {
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                        val device = bluetoothAdapter!!.getRemoteDevice(btAddress) //Mac Addresse
                        bluetoothSocket = null
                        bluetoothSocket = device?.createInsecureRfcommSocketToServiceRecord(sppUuid)
                        bluetoothAdapter!!.cancelDiscovery()
                        bluetoothSocket!!.connect()
                    } catch (e: IOException) {
                        connectSuccess = false
                        e.printStackTrace()
                    }
                }
            } else {
                try {
                    // Wi-Fi opens a new TCP connection each run; a port that is not a number
                    // throws and is caught as a failed connection.
                    wifiSocket = Socket(btIp, btPort.toInt())
                } catch (e: Exception) {
                    connectSuccess = false
                    e.printStackTrace()
                }
            }
            // A socket whose connect() failed is still non-null, so this block runs and its first
            // IOException is caught below; connectSuccess is already false then.
            if (bluetoothSocket != null || wifiSocket.isConnected) {
                try {
                    connectionActive = true
                    Thread.sleep(30)
                    // Only the latest reply is kept, so the CAN ERROR check below sees only the
                    // eleventh command's reply.
                    lastResponse = s(cmd(PF1, 10))
                    lastResponse = s(cmd(PF2, 10))
                    lastResponse = s(cmd(PF3, 10))
                    lastResponse = s(cmd(PF4, 10))
                    lastResponse = s(cmd(PF5, 10))
                    lastResponse = s(cmd(PF6, 10))
                    lastResponse = s(cmd(PF7, 10))
                    lastResponse = s(cmd(PF8, 10))
                    lastResponse = s(cmd(PF9, 10))
                    lastResponse = s(cmd(PF10, 10))
                    lastResponse = s(cmd(PF11, 10))
                    // Case-insensitive search; this is the only path that sets errorMessage while
                    // connectSuccess stays true.
                    if (lastResponse.indexOf("CAN ERROR", 0, false)
                        >= 0) {
                        errorMessage = context.getString(R.string.can_error)
                        if (prefs.getString(KEY_AD, "")?.contains("=") == true) {
                            errorMessage += " $lastResponse"
                        }
                    }
                    // The start command waits 20 ms per read instead of 10.
                    if (startCode != "-") lastResponse = s(cmd(startCode, 20))
                    // Raw replies are added to user messages only when the server-set ad value
                    // contains "=".
                    if (prefs.getString(KEY_AD, "")?.contains("=") == true) {
                        responseSuffix = " $lastResponse"
                    }
                } catch (e: IOException) {
                    connectSuccess = false
                    errorMessage = "Connection lost"
                    e.printStackTrace()
                }
            }
            // Both transports are closed after every run, and connectionActive is cleared, so the
            // next run always opens a new connection.
            if (bluetoothSocket != null) {
                try {
                    connectionActive = false
                    bluetoothSocket!!.close()
                    bluetoothSocket = null
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (wifiSocket.isConnected) {
                try {
                    connectionActive = false
                    wifiSocket.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Always null; results reach onPostExecute through the task's fields.
            return null
        }

        override fun doInBackground(vararg params: Void): String? {
            communicate(*params)
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Failed connects show connectError. Otherwise a run with no errorMessage shows a
            // dialog, clears the sync date and increments the success count; a CAN ERROR shows
            // only a toast.
            if (!connectSuccess) {
                var msg = context.getString(R.string.connectError)
                if (prefs.getString(KEY_AD, "")?.contains("=") == true) msg += " ${btName}"
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            } else {
                // Hours and minutes for the message: 150 minutes gives 2 and 30.
                val dur1 = durationMinutes / 60
                val dur2 = durationMinutes % 60
                var message: String
                message = if (startCode != "-") "${context.getString(R.string.succ)} $dur1 ${context.getString(R.string.succH)} $dur2 ${context.getString(R.string.succM)} #$responseSuffix"
                else context.getString(R.string.start_canceled)
                if (prefs.getString(KEY_AD, "")?.contains("=") == true) message += " #"
                if (errorMessage == "") {
                    prefs.edit().putString(KEY_DATE, "").apply()
                    prefs.edit()
                        .putInt(KEY_APP_SUCCESS, prefs.getInt(KEY_APP_SUCCESS, 0) + 1)
                        .apply()
                    val bld = AlertDialog.Builder(context)
                    bld.setTitle("")
                    bld.setMessage(message)
                    bld.setPositiveButton("OK", DialogClickListener.instance)
                    val resultDialog = bld.create()
                    resultDialog.setTitle("")
                    resultDialog.show()
                } else {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            // Runs on every path, so the dialog never stays up after the task ends.
            progressDialog.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog.show()
        }
    }

    companion object {
        private const val PREFERENCE_FILE_KEY = "prefs"
        private const val KEY_PRESETS = "presets"
        private const val KEY_SAVE_TIME = "saveTime"
        private const val KEY_TIME = "time"
        private const val KEY_IS_WIFI = "isWF"
        private const val KEY_BT_NAME = "btName"
        private const val KEY_BT_ADDRESS = "btAddr"
        private const val KEY_BT_IP = "btIP"
        private const val KEY_BT_PORT = "btPort"
        private const val KEY_FREE_RUSSIAN = "fru"
        /**
         * Compared with the stored "fru" value when russianFree is computed in onCreate.
         */
        private const val KEY_FREE_RUSSIAN_VALUE = "AA:BB:CC:11:22:33"
        private const val KEY_APK_ID = "apkID"
        private const val KEY_APK_BLOCKED = "apkBlock"
        private const val KEY_APP_TRY = "appTry"
        private const val KEY_APP_SUCCESS = "appSucc"
        private const val KEY_DATE = "date"
        private const val KEY_AD = "ad"
        private const val KEY_TIME_TEXT = "timeText"
        private const val KEY_START = "startCheck"
        /**
         * Separates entries in the stored presets and in the device lists sent to
         * SettingsActivity.
         */
        private const val delim = "||"
        /**
         * Neither "full" nor "renfull", so fullVersion is false in this build.
         */
        private const val flavor = "renfree"
        @JvmField
        var bluetoothAdapter: BluetoothAdapter? = null
        /**
         * Shared across runs; set to null after closing so the next run connects again.
         */
        private var bluetoothSocket: BluetoothSocket? = null
        private lateinit var progressDialog: AlertDialog
        private var dialogPending = false
        private var connectionActive = false
        const val requestCodeBt = 1
        /**
         * "-" when no start is wanted; otherwise hex duration plus mode digit from prepareStart.
         */
        private var startCode = ""
        private var sw2hrEnabled = false
        private var durationMinutes = 0
        @JvmField
        var useWifi = false
        @JvmField
        var onlyWifi = false
        internal lateinit var prefs: SharedPreferences
        var fullVersion = false
        var russianFree = false
        private var apkBlocked = false
        /**
         * Standard Serial Port Profile UUID, used for the RFCOMM socket.
         */
        val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Reads the input as hex, two chars per byte, so an odd final char is ignored and non-hex
         * text throws. It decrypts with AES/ECB/PKCS5Padding using the UTF-8 bytes of key + "5" +
         * sttr0 as the key, which must come to 16, 24 or 32 bytes or init throws.
         */
        fun decrypt(context: Context, string: String, key: String = context.getString(R.string.sttr12)): String {
            val keyText = key + "5" + context.getString(R.string.sttr0)
            val secretKey: SecretKey = SecretKeySpec(keyText.toByteArray(charset("UTF-8")), "AES")
            val encrypted = ByteArray(string.length / 2) { string.substring(it * 2, (it * 2) + 2).toInt(16).toByte() }
            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            return String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }
        var btAddress = ""
        var btName = ""
        var btIp = "192.168.0.10"
        var btPort = "35000"
        var locale = ""
        private var apkId = ""
        private var deviceModel = ""
        private var androidRelease = ""
        private var deviceId = ""
        private const val ver = "R"
        private var installer = ""

        @JvmStatic
        fun findPairedDevices(act: MainActivity) {
            // When onlyWifi is set nothing happens and pairedDevices stays unassigned.
            if (!onlyWifi) {
                act.pairedDevices = bluetoothAdapter!!.bondedDevices
                val pDevName = ArrayList<String?>()
                val pDevAddr = ArrayList<String?>()
                if (act.pairedDevices.isNotEmpty()) {
                    for (bt in act.pairedDevices) {
                        pDevName.add(bt?.name)
                        pDevAddr.add(bt?.address)
                    }
                    // A saved address that is no longer bonded is swapped for a device named
                    // "OBDII" if one exists; otherwise name and address are cleared, and
                    // prepareStart then asks the user to choose an adapter.
                    if (pDevAddr.indexOf(btAddress) < 0) {
                        if (pDevName.indexOf("OBDII") >= 0) {
                            btName = "OBDII"
                            btAddress = pDevAddr[pDevName.indexOf("OBDII")].toString()
                        } else {
                            btName = ""
                            btAddress = ""
                        }
                    }
                } else {
                    act.showToast("no paired bluetooth devices found")
                }
            }
        }
        /**
         * prefs is lateinit, so calling this before MainActivity.onCreate has run throws.
         */
        fun getPrefs(): SharedPreferences {
            return prefs
        }
        // Logging is switched off; messages are discarded.
        @Suppress("UNUSED_PARAMETER")
        private fun log(tag: String, message: String) {
        }
    }
}
