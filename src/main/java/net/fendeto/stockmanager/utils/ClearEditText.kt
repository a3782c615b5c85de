package net.fendeto.stockmanager.utils

import android.view.ViewGroup
import android.widget.EditText

object ClearEditText {
    /** Empties every EditText inside the group, nested ones included. */
    fun clearForm(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val view = group.getChildAt(i)
            // Depth-first: layouts without any EditText are left as they are.
            if (view is EditText) view.setText("")
            if (view is ViewGroup) clearForm(view)
        }
    }
}
