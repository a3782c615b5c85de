/*
 * Groups fcm_token and date_created strings with integer username and shop_id.
 */
package net.fendeto.stockmanager.data.model.request

data class FcmTokenRequest(
    val fcm_token: String,
    val date_created: String,
    val username: Int,
    val shop_id: Int

)
