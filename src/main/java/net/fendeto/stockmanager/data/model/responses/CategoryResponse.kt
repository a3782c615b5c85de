package net.fendeto.stockmanager.data.model.responses

import java.io.Serializable

/**
 * total is the number of stock items in the category. Serializable so it can travel in an Intent.
 */
data class CategoryResponse(
    var id: String?,
    var name: String?,
    var total: Int?
) : Serializable
