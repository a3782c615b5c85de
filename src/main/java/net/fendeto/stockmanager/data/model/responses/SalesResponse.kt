/*
 * Holds one sales record that Gson fills from JSON, one property per key.
 */
package net.fendeto.stockmanager.data.model.responses

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Unannotated properties use their own names as JSON keys under Gson defaults, so buying_price and
 * BuyingPrice are separate keys; only purchase_quantity is a BigDecimal, and prices stay strings.
 */
data class SalesResponse(
    var url: String,
    var id: String,
    var p_id: String,
    var purchase_quantity: BigDecimal,
    var purchase_name: String,
    var username_name: String,
    var buying_price: String,
    var shop_name: String,
    @SerializedName("DateSold") var dateSold: String,
    var created: String,
    var updated: String,
    @SerializedName("SellingPrice") var sellingPrice: String,
    @SerializedName("BuyingPrice") var buyingPrice: String,
    @SerializedName("Sold_quantity") var sold_quantity: String,
    var ReceiptNo: String,
    var employee_name: String,
    var order_column: String,
    var s_name: String,
    var p_name: String
)
