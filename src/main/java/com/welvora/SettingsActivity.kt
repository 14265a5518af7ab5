/*
 * Shows and edits the settings for a connection that runs over either Bluetooth or Wi-Fi. onCreate
 * fills the views from intent extras: the device name and address lists, the current name, IP,
 * port, mode and version. It also wires listeners that write each choice straight into
 * MainActivity's shared static fields and its prefs. onPause then fills in blank IP and port
 * fields and saves both, so those two values are saved only when the screen leaves the foreground.
 * A hidden tap-and-code dialog on the info button can set a flag in prefs and MainActivity and
 * close the screen.
 */
package com.welvora

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.renstarterfree.R
import java.util.Calendar

class SettingsActivity : AppCompatActivity() {
    /**
     * Counts taps on the info button. Taps one through ten only show a toast and raise it to 10.
     * It is never reset in this instance, so every later tap opens the code dialog.
     */
    private var tapCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.hide()

        val btInfoButton = findViewById<ImageButton>(R.id.btInfo)
        // The info button shows only when neither fullVersion nor russianFree is set and the
        // locale string is exactly "ru_RU"; for example, "ru_BY" hides it.
        val isRussian = (!MainActivity.fullVersion) && (!MainActivity.russianFree) && (MainActivity.locale == "ru_RU")
        btInfoButton.visibility = if (isRussian) View.VISIBLE else View.GONE

        var isWF = intent.getBooleanExtra("isWF", false)
        // Names and addresses arrive as two "||"-joined strings, split into parallel lists, so
        // index i of btList pairs with index i of btAddrList. A missing extra throws at the !!
        // operator.
        val btList = ArrayList(intent.getStringExtra("BTlist")!!.split("||"))
        val btAddrList = ArrayList(intent.getStringExtra("BTaddr")!!.split("||"))

        val textVer = findViewById<TextView>(R.id.textVer)
        textVer.text = intent.getStringExtra("ver")

        val btText = findViewById<EditText>(R.id.btText)
        // The passed name is shown only if it appears in the offered device list; otherwise the
        // field starts empty.
        if (btList.indexOf(intent.getStringExtra("btName")) >= 0) {
            btText.setText(intent.getStringExtra("btName"))
        } else btText.setText("")

        findViewById<EditText>(R.id.textIP).setText(intent.getStringExtra("btIP"))
        findViewById<EditText>(R.id.textPort).setText(intent.getStringExtra("btPort"))

        findViewById<RadioButton>(R.id.btRadio).isChecked = !isWF
        findViewById<RadioButton>(R.id.wfRadio).isChecked = isWF
        findViewById<ConstraintLayout>(R.id.btLayout).visibility = if (isWF) View.GONE else View.VISIBLE
        findViewById<ConstraintLayout>(R.id.wfLayout).visibility = if (isWF) View.VISIBLE else View.GONE
        // When onlyWF is set, the Bluetooth radio is disabled, though its checked state still
        // follows isWF.
        findViewById<RadioButton>(R.id.btRadio).isEnabled = !intent.getBooleanExtra("onlyWF", false)


        findViewById<Switch>(R.id.btSave).isChecked = MainActivity.prefs.getBoolean("saveTime", false)

        // The switch state is written on every click, so prefs always hold the last toggled value.
        findViewById<Switch>(R.id.btSave).setOnClickListener {
            val editor = MainActivity.prefs.edit()
            editor.putBoolean("saveTime", findViewById<Switch>(R.id.btSave).isChecked)
            editor.apply()
        }

        // After ten taps a code dialog opens; the code is today's weekday name in Russian
        findViewById<ImageButton>(R.id.btInfo).setOnClickListener {
            if (tapCount < 10) {
                Toast.makeText(this, "Starter", Toast.LENGTH_SHORT).show()
                tapCount++
            } else {
                val builder = AlertDialog.Builder(this)
                val input = EditText(this)
                builder.setTitle("Enter code")
                builder.setView(input)
                // The entered text is trimmed and lowercased before it is compared with the
                // weekday of the device's current date, so " Среда " matches on a Wednesday.
                builder.setPositiveButton("OK") {_, _ ->
                    val calendar = Calendar.getInstance()
                    val day = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> "воскресенье"
                        Calendar.MONDAY -> "понедельник"
                        Calendar.TUESDAY -> "вторник"
                        Calendar.WEDNESDAY -> "среда"
                        Calendar.THURSDAY -> "четверг"
                        Calendar.FRIDAY -> "пятница"
                        Calendar.SATURDAY -> "суббота"
                        else -> "none"
                    }
                    if (day == input.text.toString().trim().lowercase()) {
                        Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show()
                        // On a match, the button is hidden, the "fru" pref and the russianFree
                        // flag are set, and the activity closes.
                        findViewById<ImageButton>(R.id.btInfo).visibility = View.GONE
                        val editor = MainActivity.prefs.edit()
                        editor.putString("fru", "AA:BB:CC:11:22:33")
                        editor.apply()
                        MainActivity.russianFree = true
                        finish()

                    } else {
                        Toast.makeText(this, "Starter", Toast.LENGTH_LONG).show()
                    }
                }
                builder.show()
            }
        }

        // Tapping the name field opens a picker over btList. The chosen index takes both the name
        // and the address from the parallel lists, updates MainActivity and saves both to prefs in
        // one apply.
        findViewById<EditText>(R.id.btText).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setItems(btList.toTypedArray()) { _, which ->
                findViewById<EditText>(R.id.btText).setText(btList[which])
                MainActivity.btName = btList[which]
                MainActivity.btAddress = btAddrList[which]
                val editor = MainActivity.prefs.edit()
                editor.putString("btName", btList[which])
                editor.putString("btAddr", btAddrList[which])
                editor.apply()
            }
            builder.setTitle("")
            builder.create().show()
        }

        findViewById<ImageButton>(R.id.btBack).setOnClickListener {
            finish()
        }

        // Both radio listeners swap which layout is visible, update MainActivity.useWifi and save
        // "isWF". This keeps the static flag, the stored pref and the views in step.
        findViewById<RadioButton>(R.id.btRadio).setOnClickListener {
            MainActivity.useWifi = false
            isWF = false
            findViewById<ConstraintLayout>(R.id.btLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.wfLayout).visibility = View.GONE
            val editor = MainActivity.prefs.edit()
            editor.putBoolean("isWF", false)
            editor.apply()
        }

        findViewById<RadioButton>(R.id.wfRadio).setOnClickListener {
            MainActivity.useWifi = true
            isWF = true
            findViewById<ConstraintLayout>(R.id.btLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.wfLayout).visibility = View.VISIBLE
            val editor = MainActivity.prefs.edit()
            editor.putBoolean("isWF", true)
            editor.apply()
        }
    }

    override fun onPause() {
        super.onPause()
        // Blank IP or port fields are refilled with fixed defaults before saving, so prefs and
        // MainActivity never receive an empty value. The refilled text is also what the user sees
        // on returning.
        if (findViewById<EditText>(R.id.textIP).text.toString().trim() == "") {
            findViewById<EditText>(R.id.textIP).setText("192.168.0.10")
        }
        if (findViewById<EditText>(R.id.textPort).text.toString().trim() == "") {
            findViewById<EditText>(R.id.textPort).setText("35000")
        }
        val editor = MainActivity.prefs.edit()
        editor.putString("btIP", findViewById<EditText>(R.id.textIP).text.toString().trim())
        editor.putString("btPort", findViewById<EditText>(R.id.textPort).text.toString().trim())
        editor.apply()

        // The MainActivity fields take the same trimmed text that was just saved to prefs.
        MainActivity.btIp = findViewById<EditText>(R.id.textIP).text.toString().trim()
        MainActivity.btPort = findViewById<EditText>(R.id.textPort).text.toString().trim()
    }
}
