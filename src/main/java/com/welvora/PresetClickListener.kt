/*
 * Handles preset button clicks: in add mode it stores the first five characters of the time text
 * in the activity's preset list, and in delete mode it removes the activity's selected time. Each
 * change resorts the list if needed, refreshes the adapter and saves the list to preferences.
 */
package com.welvora

import android.content.SharedPreferences
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import com.renstarterfree.R
import java.util.Collections

class PresetClickListener(
    private val mode: Int, // 0: add, 1: delete
    private val activity: MainActivity,
    private val adapter: ArrayAdapter<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (mode == 0) { // add
            if (!activity.presets.contains(activity.findViewById<TextView>(R.id.timeText).text.toString().substring(0,5))) {
                // Only the first five characters are checked and stored. Text shorter than five
                // characters throws StringIndexOutOfBoundsException in the check.
                activity.presets.add(activity.findViewById<TextView>(R.id.timeText).text.toString().substring(0,5))
                // Strings compare character by character, so "10:00" sorts before "9:30".
                if (activity.presets.size > 1) {
                    Collections.sort(activity.presets)
                }
                // The adapter shows this same list, so it must be notified after the change to
                // redraw.
                adapter.notifyDataSetChanged()
                val editor: SharedPreferences.Editor = MainActivity.prefs.edit()
                // For example, ["08:00","12:30"] is saved as "08:00||12:30".
                editor.putString("presets", activity.presets.joinToString("||"))
                editor.apply()
            }
        } else if (mode == 1) { // delete
            val idx =
                activity.presets.indexOf(activity.selectedTime)
            // indexOf gives -1 when selectedTime is not in the list, and then nothing is removed
            // or saved.
            if (idx >= 0) {
                activity.presets.removeAt(idx)
                adapter.notifyDataSetChanged()
                val editor: SharedPreferences.Editor = MainActivity.prefs.edit()
                editor.putString("presets", activity.presets.joinToString("||"))
                editor.apply()
            }
        } else {
            // Any mode other than 0 or 1 throws on click.
            throw NullPointerException()
        }
    }
}
