package net.fendeto.stockmanager.utils

/**
 * The outer interface only groups DatInterface; implementers must provide both methods.
 */
interface DateInterface {
    /** Receives a day picked in DatePickerFragment, or a range from StatementDurationDialogFragement. */
    interface DatInterface {
        fun setDate(date: String?)
        fun doFilter(start: String?, end: String?, date_range: String?)
    }
}
