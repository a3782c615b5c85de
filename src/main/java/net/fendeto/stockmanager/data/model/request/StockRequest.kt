/*
 * Groups one stock purchase's details, user and shop; quantity and price stay strings.
 */
package net.fendeto.stockmanager.data.model.request

data class StockRequest(
    var updated: String,
    var quantity: String,
    var PurchaseName: String,
    var PurchaseDesc: String,
    var BuyingPrice:String,
    var category: String,
    var username: String,
    var shop_id : Int
)
