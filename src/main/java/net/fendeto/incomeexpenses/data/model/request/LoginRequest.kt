package net.fendeto.incomeexpenses.data.model.request

/**
 * Login payload; email may carry either the email or the username.
 */
data class LoginRequest(
    var email: String,
    var password: String
)
