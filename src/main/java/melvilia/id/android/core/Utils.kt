/*
 * Stateless helpers used across the app: shaping names, product titles and e-mail addresses, a
 * password rule, dot-grouped number formatting for prices, drawing a vector resource into a map
 * marker icon, and hiding the soft keyboard. Each function works only on its arguments and keeps
 * no state, so they can be called in any order from any screen.
 */
package melvilia.id.android.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object Utils {
    fun getProductName(name: String): String {
        // The spellings are checked in this order, and the first one found returns at once, so a
        // name holding two spellings only has the first one handled.
        if (name.contains("MELVILIA")) {
            return name.replace("MELVILIA ", "MELVILIA ")
        }

        if (name.contains("Melvilia")) {
            return name.replace("Melvilia ", "Melvilia ")

        }

        if (name.contains("melvilia")) {
            return name.replace("melvilia ", "melvilia ")
        }

        return name
    }

    fun isValidPassword(password: String): Boolean {
        // The lookaheads require at least one digit, one lowercase and one uppercase ASCII letter,
        // and no whitespace anywhere; the length must be 8 or more, so "abcdefG1" passes and
        // "abcdefgh1" fails.
        val pattern = Regex("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+\$).{8,}\$")
        return pattern.matches(password)
    }

    fun getFirstName(name: String): String {
        if (!name.contains(" ")) {
            return name
        }
        else {
            // Splits on single spaces, so a name with a leading space gives an empty first name.
            return name.split(" ")[0]
        }
    }

    fun getLastName(name: String): String {
        if (!name.contains(" ")) {
            return getFirstName(name)
        }
        else {
            // Keeps everything after the first space, so "Jo Ann Lee" gives "Ann Lee"; a name with
            // no space comes back whole through getFirstName.
            return name.substring(name.indexOf(" ")).trim()
        }
    }

    fun addThousandSeparator(value: Double): String {
        // Uses US symbols with the grouping mark changed to a dot, so 1500000 prints as
        // "1.500.000".
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols = formatter.decimalFormatSymbols
        symbols.groupingSeparator = '.'
        formatter.decimalFormatSymbols = symbols
        return formatter.format(value)
    }

    fun addThousandSeparator(value: Int): String {
        val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols = formatter.decimalFormatSymbols
        symbols.groupingSeparator = '.'
        formatter.decimalFormatSymbols = symbols
        return formatter.format(value)
    }

    fun maskEmail(email: String): String {
        // Each match is one character and becomes one asterisk, so the masked text keeps the
        // length of the address.
        return email.replace("(?<=.)[^@](?=[^@]*?@)|(?:(?<=@.)|(?!^)\\G(?=[^@]*$)).(?=.*\\.)".toRegex(), "*")
    }

    fun bitmapDescriptorFromVector(context: Context, vectorResId: Int, width: Int, height: Int): BitmapDescriptor? {
        // Returns null when the resource gives no drawable, so callers must handle a missing icon.
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        return if (vectorDrawable != null) {
            // The bounds must equal the bitmap size, or the drawing is clipped or leaves empty
            // space.
            vectorDrawable.setBounds(0, 0, width, height) // Set size here
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            vectorDrawable.draw(canvas)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        } else {
            null
        }
    }

    fun dismissKeyboard(view: View) {
        // Hides the keyboard for the view's window, so the view must be attached; a detached view
        // has no window token.
        val imm: InputMethodManager = view.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
