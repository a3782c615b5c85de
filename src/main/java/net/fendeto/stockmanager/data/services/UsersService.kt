/*
 * Declares the Retrofit HTTP endpoints the app calls for accounts, password reset, push-token
 * registration, purchases (stock), sales and categories. Each method only builds a Call, and
 * nothing is sent until the caller executes or enqueues it. The list endpoints filter by username
 * and shop id query parameters. The purchases, sales and category resources are each read,
 * created, changed and deleted through a shared base path, with an {id} segment for single items.
 * The three password-reset token endpoints all return PasswordResetResponse.
 */
package net.fendeto.stockmanager.data.services

import net.fendeto.incomeexpenses.data.model.request.LoginRequest
import net.fendeto.stockmanager.data.model.request.CategoryRequest
import net.fendeto.stockmanager.data.model.request.FcmTokenRequest
import net.fendeto.stockmanager.data.model.request.PasswordConfirmRequest
import net.fendeto.stockmanager.data.model.request.PasswordRequest
import net.fendeto.stockmanager.data.model.request.ResetPasswordRequest
import net.fendeto.stockmanager.data.model.request.SalesRequest
import net.fendeto.stockmanager.data.model.request.StockRequest
import net.fendeto.stockmanager.data.model.request.TokenValidationRequest
import net.fendeto.stockmanager.data.model.request.UpdateStockRequest
import net.fendeto.stockmanager.data.model.request.UserRequest
import net.fendeto.stockmanager.data.model.responses.CategoryResponse
import net.fendeto.stockmanager.data.model.responses.FcmResponse
import net.fendeto.stockmanager.data.model.responses.LoginResponse
import net.fendeto.stockmanager.data.model.responses.PasswordResetResponse
import net.fendeto.stockmanager.data.model.responses.ResetPasswordResponse
import net.fendeto.stockmanager.data.model.responses.SalesResponse
import net.fendeto.stockmanager.data.model.responses.StockResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface UsersService {

    /**
     * Sign-up returns the same LoginResponse as authenticate/, so a caller can handle a new
     * account the same way as a login.
     */
    @POST("users/")
    fun createUser(@Body userRequest: UserRequest): Call<LoginResponse>

    @POST("authenticate/")
    fun loginUser(@Body loginRequest: LoginRequest): Call<LoginResponse>

    @POST("request-token/")
    fun passwordReset(@Body passwordRequest: PasswordRequest): Call<PasswordResetResponse>

    @POST("api/password_reset/validate_token/")
    fun passwordValidateToken(@Body tokenValidationRequest: TokenValidationRequest): Call<PasswordResetResponse>

    @POST("api/password_reset/confirm/")
    fun passwordConfirm(@Body passwordConfirmRequest: PasswordConfirmRequest): Call<PasswordResetResponse>

    /**
     * Uses PUT, unlike the POST reset-token endpoints above, and has its own request and response
     * types.
     */
    @PUT("change-password/")
    fun resetPassword(@Body changePasswordRequest: ResetPasswordRequest): Call<ResetPasswordResponse>

    @POST("fcm-token/")
    fun saveFcmToken(@Body fcmTokenRequest: FcmTokenRequest): Call<FcmResponse>

    /**
     * The Int is sent as the shop_id query. Retrofit leaves out a query whose value is null, so
     * username = null and 3 gives purchases/?shop_id=3.
     */
    @GET("purchases/")
    fun getStockByShop(@Query("username") username:String?, @Query("shop_id")user_id: Int): Call<List<StockResponse>>

    /**
     * The date strings are sent as given, under the capitalised keys StartDate and EndDate. Any of
     * them that is null is left out of the query.
     */
    @GET("sales/")
    fun getAllStockByDate(@Query("username") username:String?,
                          @Query("StartDate")startDate: String?,
                          @Query("EndDate")endDate:String?,
                          @Query("shop_id") user_id: Int): Call<List<SalesResponse>>

    @GET("category/")
    fun getCategoryByUser(@Query("username")username: String?,@Query("shop_id") user_id: Int): Call<List<CategoryResponse>>

    @DELETE("purchases/{id}/")
    fun deleteStock(@Path("id")id: String?): Call<StockResponse>

    /**
     * Shares its URL and verb with updateStock and differs only in the body type. Retrofit rejects
     * a null body, so the nullable parameter must still be given a value.
     */
    @PATCH("purchases/{id}/")
    fun updateExistingStock(@Path("id")id: String?,
                            @Body updateStockRequest: StockRequest?): Call<StockResponse>
    @PATCH("purchases/{id}/")
    fun updateStock(@Path("id")id: String?,
                    @Body updateStockRequest: UpdateStockRequest?): Call<StockResponse>

    @DELETE("sales/{id}/")
    fun deleteSale(@Path("id")id: String?): Call<SalesResponse>

    /**
     * Posts to the same sales/ path that getAllStockByDate reads from.
     */
    @POST("sales/")
    fun preformSales(@Body salesRequest: SalesRequest?): Call<SalesResponse>

    /**
     * Posts to the same purchases/ path that getStockByShop reads from.
     */
    @POST("purchases/")
    fun addNewStock(@Body stockRequest: StockRequest?): Call<StockResponse>

    @POST("category/")
    fun addNewCategory(@Body categoryRequest: CategoryRequest): Call<CategoryResponse>

    @DELETE("category/{id}/")
    fun deleteCategory(@Path("id")id: String?): Call<CategoryResponse>

    /**
     * PATCH sends the CategoryRequest as a partial update of the category at that id.
     */
    @PATCH("category/{id}/")
    fun updateCategory(@Path("id")id: String?,
                       @Body categoryRequest: CategoryRequest): Call<CategoryResponse>

}
