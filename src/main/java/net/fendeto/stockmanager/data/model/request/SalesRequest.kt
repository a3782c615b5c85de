/*
 * Groups one sale's details; only Remaining_quantity is a BigDecimal, and the other amounts are
 * strings.
 */
package net.fendeto.stockmanager.data.model.request

import java.math.BigDecimal

data class SalesRequest(
        var DateSold: String,
        var SellingPrice:String,
        var BuyingPrice:String,
        var Sold_quantity:String,
        var Remaining_quantity: BigDecimal,
        var p_name:String,
        var username:String,
        var shop_id : Int
)
