/*
 * Holds a user's id and display name as one immutable value.
 */
package net.fendeto.incomeexpenses.data.model.request

data class LoggedInUser(val userId: String, val displayName: String)
