package melvilia.id.android.core

import android.view.View

// Each helper comes in two forms, view.show() and show(view); the plain forms get their own JVM
// names so both can live in this file.

fun View.show() {
    visibility = View.VISIBLE
}

/** Removes the view from the layout (GONE), so it takes no space. */
fun View.hide() {
    visibility = View.GONE
}

@JvmName("showView")
fun show(view: View) {
    view.show()
}

@JvmName("hideView")
fun hide(view: View) {
    view.hide()
}
