/*
 * Shows a date picker seeded from a caller-supplied Calendar and reports the picked date through
 * Handler. The two-argument constructor must be used so that initialDate and handler are set
 * before onCreateView runs. The Done button writes the picker's day, month and year into that same
 * Calendar, closes the dialog, and then passes the Calendar to the handler.
 */
package melvilia.id.android.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout

import java.util.Calendar
import java.util.Date

class DatePickerDialog : DialogFragment {

    interface Handler {
        fun onDateSelected(dateSelected: Calendar)
    }

    private lateinit var initialDate: Calendar
    private lateinit var handler: Handler
    private lateinit var datePicker: DatePicker

    constructor() : super()

    constructor(initialDate: Calendar, handler: Handler) : this() {
        this.initialDate = initialDate
        this.handler = handler
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.date_picker_dialog, container)
        // Rebuilt by the system (rotation, restored process) through the empty constructor, the
        // dialog has no date or handler, so it closes.
        if (!::initialDate.isInitialized) {
            dismiss()
            return view
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        datePicker = view.findViewById(R.id.date_picker)
        // Calendar and DatePicker both count months from 0, so the fields pass straight through.
        // No change listener is needed because the value is read on Done.
        datePicker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH), null)
        // Caps selection at the current moment, so future dates cannot be chosen.
        datePicker.maxDate = Date().time;
        val doneButton = view.findViewById<MelviliaButtonLayout>(R.id.done_button)
        doneButton.setOnClickListener {
            // Writes into the Calendar given to the constructor, so the caller's object carries
            // the new date and keeps its time-of-day fields.
            this.initialDate.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
            this.initialDate.set(Calendar.MONTH, datePicker.month)
            this.initialDate.set(Calendar.YEAR, datePicker.year)
            dismiss()
            handler.onDateSelected(initialDate)
        }
        return view
    }

}
