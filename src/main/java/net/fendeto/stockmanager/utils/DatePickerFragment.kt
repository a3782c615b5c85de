/*
 * newInstance stores the receiver in a field before the dialog is shown; onCreateDialog then
 * builds a picker opened on today's date.
 */
package net.fendeto.stockmanager.utils

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Locale

/** Shows a DatePickerDialog on today; the picked day goes to the listener as yyyy-MM-dd. */
class DatePickerFragment : DialogFragment() {
    /**
     * While this is null, a picked day is dropped.
     */
    private var listener: DateInterface.DatInterface? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        // The dialog's months run from 0, hence month + 1: picking the fifth of March gives month
        // 2 and text ending in -03-05.
        return DatePickerDialog(requireContext(), { _, year, month, day ->
            listener?.setDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    }

    companion object {
        fun newInstance(listener: DateInterface.DatInterface): DatePickerFragment {
            val fragment = DatePickerFragment()
            fragment.listener = listener
            return fragment
        }
    }
}
