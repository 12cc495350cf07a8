package melvilia.id.android.core

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/** The app's text field wrapper; callers use the TextInputLayout error API. */
class MelviliaCustomTextLayout(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs)
