/*
 * Input checks for forms: non-blank fields and email syntax.
 */
package net.fendeto.stockmanager.utils

import android.util.Patterns
import android.widget.EditText

object ValidatorUtils {
    /** True when every field holds non-blank text. */
    fun validate(vararg fields: EditText): Boolean = fields.all { it.text.toString().isNotBlank() }

    /**
     * Without its own JVM name this overload would clash with the vararg one, which also compiles
     * to an array parameter.
     */
    @JvmName("validateArray")
    fun validate(fields: Array<EditText>): Boolean = validate(*fields)

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
