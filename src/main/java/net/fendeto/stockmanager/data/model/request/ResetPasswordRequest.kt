/*
 * Holds the old and new password strings as mutable properties.
 */
package net.fendeto.stockmanager.data.model.request

data class ResetPasswordRequest(
    var old_password: String,
    var new_password: String
)
