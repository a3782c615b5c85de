/*
 * Carries a single status string as its only field, with no code or message.
 */
package net.fendeto.stockmanager.data.model.responses

data class PasswordResetResponse(
    val status: String
)
