/*
 * Holds only two values: a BigDecimal quantity and an updated string.
 */
package net.fendeto.stockmanager.data.model.request

import java.math.BigDecimal

data class UpdateStockRequest(
        var quantity: BigDecimal,
        var updated: String
)
