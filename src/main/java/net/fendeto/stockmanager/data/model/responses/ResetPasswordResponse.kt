/*
 * Pairs a status string with an integer code and a message text.
 */
package net.fendeto.stockmanager.data.model.responses

data class ResetPasswordResponse(
    val status: String,
    val code: Int,
    val message: String
)
