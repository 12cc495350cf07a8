package melvilia.id.android.core

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A clickable row or card laid out in XML, e.g. the entries of the my-package tab. */
class MelviliaLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        isClickable = true
        isFocusable = true
    }
}
