/*
 * Pairs a token string with a password string, both mutable.
 */
package net.fendeto.stockmanager.data.model.request

data class PasswordConfirmRequest(
    var token: String,
    var password: String
)
