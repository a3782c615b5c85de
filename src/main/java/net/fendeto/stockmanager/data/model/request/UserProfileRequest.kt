package net.fendeto.stockmanager.data.model.request

/*user model request class*/
data class UserProfileRequest(
        val username: String,
        val email: String,
        val date_joined: String,
        val is_active: Boolean,
        val is_staff: Boolean,
        val is_supervisor: Boolean
)
