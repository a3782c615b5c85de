/*
 * Request body holding a single field: the account's email address.
 */
package net.fendeto.stockmanager.data.model.request

data class PasswordRequest(
    var email: String
)
