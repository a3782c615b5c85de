/*
 * Request body holding a single field: the token text to validate.
 */
package net.fendeto.stockmanager.data.model.request

data class TokenValidationRequest(
    var token: String
)
