/*
 * Holds one record: an id, created and updated strings, fcm_token and an integer username.
 */
package net.fendeto.stockmanager.data.model.responses

data class FcmResponse(
    var id: Int,
    var created: String,
    var updated: String,
    var fcm_token: String,
    var username: Int
)
