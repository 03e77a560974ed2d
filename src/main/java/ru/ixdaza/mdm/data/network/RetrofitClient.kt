/*
 * Holds the one Retrofit instance and OkHttp client the app shares, and lets the server host
 * change at runtime. Retrofit is built once, on first access, from the initial base URL. After
 * that an interceptor reads currentBaseUrl for each request, so updateBaseUrl applies to the next
 * call without a rebuild.
 */
package ru.ixdaza.mdm.data.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private var retrofitInstance: Retrofit? = null
    private var currentBaseUrl = "http://default.url"

    /**
     * Logs request and response lines only, so tokens and device identifiers in headers and bodies
     * stay out of the log.
     */
    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
        // This has effect only at HEADERS or BODY level, where the token would otherwise be
        // printed.
        redactHeader("Authorization")
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain -> // Перехватчик, который изменяет базовый URL
            val request = chain.request()
            val newRequest = request.newBuilder()
                .url(currentBaseUrl + request.url.toString().substringAfter(request.url.host))
                .build()
            chain.proceed(newRequest)
        }
        .addInterceptor(logging)
        .build()

    /**
     * Keeps characters such as <, > and & literal in the JSON instead of turning them into Unicode
     * escapes.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    val retrofit: Retrofit
        get() {
            if (retrofitInstance == null) {
                retrofitInstance = Retrofit.Builder()
                    .baseUrl(currentBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build()
            }
            return retrofitInstance!!
        }

    fun updateBaseUrl(newBaseUrl: String) {
        currentBaseUrl = newBaseUrl
    }
}
