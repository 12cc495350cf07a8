package melvilia.id.android.core

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A container laid out in XML that acts as one button: it takes clicks and focus. */
class MelviliaButtonLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        isClickable = true
        isFocusable = true
    }
}
