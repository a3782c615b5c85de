/*
 * Builds Retrofit for UsersService against Config's base URL, using Gson and an OkHttp client that
 * logs headers. Nothing is cached, so every getRetrofit, getService or service access builds a new
 * client.
 */
package net.fendeto.stockmanager.data.api

import net.fendeto.stockmanager.data.Config.BASE_URL
import net.fendeto.stockmanager.data.services.UsersService
import net.fendeto.stockmanager.utils.PrefManager

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    fun getRetrofit() : Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(getOkHttpClient()).build()
    }

    fun getService(): UsersService {
        return getRetrofit().create(UsersService::class.java)
    }

    /**
     * Renames the JVM getter, since its default name getService would clash with the function
     * above.
     */
    @get:JvmName("serviceProperty")
    val service: UsersService get() = getService()

    fun getOkHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.HEADERS

        val okHttpClientBuilder = OkHttpClient.Builder()

        okHttpClientBuilder.addInterceptor(logging)

        // Adds "Token <token>" as the Authorization header when PrefManager holds user details.
        // This runs after the logging interceptor, so that header is missing from the logged
        // request.
        okHttpClientBuilder.addInterceptor { chain ->
            val original = chain.request()

            val detail = PrefManager.fetchUserDetails()

            if (detail != null){
                val request = original.newBuilder()
                    .addHeader("Authorization", "Token ${detail.token}")
                    .build()
                return@addInterceptor chain.proceed(request)
            }else {
                val request = original.newBuilder().build()
                return@addInterceptor chain.proceed(request)
            }
        }

        return okHttpClientBuilder.build()
    }
}
