/*
 * Holds a token, user identity, staff and superuser flags, a version number and shop id and name.
 */
package net.fendeto.stockmanager.data.model.responses

data class LoginResponse(
    var token: String,
    var user_id: String,
    var is_staff: Boolean,
    var is_superuser: Boolean,
    var email: String,
    var username: String,
    var version_number: Int,
    var shop_id: Int,
    var shop_name: String
)
