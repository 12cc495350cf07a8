/*
 * Wraps the platform date picker. Building an instance shows the dialog at once, preset to the
 * given calendar's date, and the chosen date comes back through DateListener. No reference to the
 * dialog is kept, so it cannot be dismissed or changed from here.
 */
package melvilia.id.android.dialogs

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import java.util.Calendar

class MelviliaDatePickerDialog(context: Context, calendar: Calendar, val listener: DateListener) {
    interface DateListener { // To pass value to parents
        /**
         * Called once for each confirmed date; cancelling the picker calls nothing.
         */
        fun onDateSet(selectedDate: Calendar)
    }

    init {
        DatePickerDialog(
            context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // Starts from now, so the result keeps the current time of day, and only day,
                    // month and year come from the picker; the month is zero-based, as in
                    // Calendar.
                    val selectedCalendar = Calendar.getInstance()
                    selectedCalendar[Calendar.DAY_OF_MONTH] = datePicker.dayOfMonth
                    selectedCalendar[Calendar.MONTH] = datePicker.month
                    selectedCalendar[Calendar.YEAR] = datePicker.year
                    listener.onDateSet(selectedCalendar)
                }
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        ).show()

    }
}
