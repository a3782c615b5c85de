package net.fendeto.stockmanager.data.model.responses

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is text; the JSON keys follow StockRequest's. category holds the category id.
 * Serializable so it can travel in an Intent.
 */
data class StockResponse(
    var id: String?,
    var quantity: String?,
    @SerializedName("PurchaseName") var purchaseName: String?,
    @SerializedName("PurchaseDesc") var purchaseDesc: String?,
    @SerializedName("BuyingPrice") var buyingPrice: String?,
    var category: String?,
    var category_name: String?
) : Serializable
