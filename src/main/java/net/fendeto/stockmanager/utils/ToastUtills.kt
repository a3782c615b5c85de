/*
 * Toast helpers that differ only in duration: errors use LENGTH_LONG, success and info use
 * LENGTH_SHORT.
 */
package net.fendeto.stockmanager.utils

import android.content.Context
import android.widget.Toast

object ToastUtills {
    fun showErrorToast(context: Context?, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun showSuccessToast(context: Context?, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showInfoToast(context: Context?, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
