/*
 * Form checks that each return true or false for a single input: minimum trimmed text length,
 * e-mail shape, a minimum age of 17, and an installation date far enough ahead. The date checks
 * compare against the current clock and count whole days by truncating the millisecond difference.
 */
package melvilia.id.android.core

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Calendar
import java.util.Date

object Validator {
    fun validateMinLength(view: View, length: Int): Boolean {
        // EditText is checked first; any other view is cast to TextView and throws if it is not
        // one. Because the text is trimmed, text made only of spaces fails validateNotEmpty.
        if (view is EditText) {
            if (view.text.trim().length >= length) {
                return true
            }
        }
        else {
            if ((view as TextView).text.trim().length >= length) {
                return true
            }
        }

        return false
    }

    fun validateNotEmpty(view: View) = validateMinLength(view, 1)

    fun validateEmail(editText: EditText) : Boolean {
        val target = editText.text
        // The whole untrimmed text must match, so a trailing space makes it fail.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    fun validateBirthdayYear(birthday: Calendar): Boolean {
        val diff = Date().time - birthday.time.time
        val seconds = diff / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        // Years are counted as 365-day blocks with integer division, so leap days are ignored; a
        // future birthday gives a negative count and fails.
        val years = days / 365

        return years >= 17
    }

    fun validateInstallationDate(installationDate: Date): Boolean {
        val diff = installationDate.time - Date().time
        val seconds = diff / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24

        // Days truncate toward zero. A date 6.5 days ahead gives 6, plus 1 makes 7, so it passes;
        // 5.9 days gives 5, plus 1 makes 6, so it fails.
        return days + 1 >= 7 // H+7 Installation Date
    }
}
