/*
 * Each date label opens its own DatePickerDialog on today's date. The pick is stored in start or
 * end and echoed on that label. The filter button needs both days, then passes them with a display
 * label to the host activity. That activity must implement DateInterface.DatInterface, or the cast
 * throws.
 */
package net.fendeto.stockmanager.utils

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Locale
import net.fendeto.stockmanager.R

/**
 * Asks for a start and an end day (yyyy-MM-dd), then hands the range to the activity's doFilter.
 */
class StatementDurationDialogFragement : DialogFragment() {
    /**
     * Both stay null until a day is picked for them.
     */
    private var start: String? = null
    private var end: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_statement_duration, container, false)
        val tvStart = root.findViewById<TextView>(R.id.tvStartDate)
        val tvEnd = root.findViewById<TextView>(R.id.tvEndDate)
        tvStart.setOnClickListener { pickDate { start = it; tvStart.text = it } }
        tvEnd.setOnClickListener { pickDate { end = it; tvEnd.text = it } }
        root.findViewById<Button>(R.id.btnFilter).setOnClickListener {
            // A missing day blocks filtering and keeps the dialog open.
            if (start == null || end == null) {
                ToastUtills.showErrorToast(context, "Select start and end date")
            } else {
                (activity as DateInterface.DatInterface).doFilter(start, end, "$start  - $end")
                // Closed only after the host has received the range.
                dismiss()
            }
        }
        return root
    }

    private fun pickDate(onPicked: (String) -> Unit) {
        val c = Calendar.getInstance()
        // The callback's month is 0-based, so January's 0 becomes 01 in the text.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            onPicked(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    companion object {
        fun newInstance(): StatementDurationDialogFragement = StatementDurationDialogFragement()
    }
}
