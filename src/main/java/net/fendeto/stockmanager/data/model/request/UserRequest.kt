package net.fendeto.stockmanager.data.model.request

/*user model request class*/
data class UserRequest(
        val shop_name: String,
        val username: String,
        val email: String,
        val is_staff: Boolean,
        val is_superuser: Boolean,
        val is_active: Boolean,
        val date_joined: String,
        val password: String

)
