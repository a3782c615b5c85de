/*
 * Holds a category name with a username and an integer shop_id.
 */
package net.fendeto.stockmanager.data.model.request

data class CategoryRequest(
    var name: String,
    var username: String,
    var shop_id: Int
)
