/*
 * Provides one shared Retrofit instance whose requests are sent to a base URL that can be changed
 * at runtime. Each request's URL is rewritten in the client's first interceptor, so changing the
 * base URL redirects the calls of an already-built instance.
 */
package ru.ixdaza.mdm.data

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private var retrofit: Retrofit? = null

    private var currentBaseUrl = "http://default.url"

    private val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    // Sends every request to the current base URL, keeping everything after the original host
    private val client = OkHttpClient.Builder().addInterceptor {
        val request = it.request()
        // Keeps everything after the original host and puts the current base URL in front of it,
        // so the base URL should have no trailing slash or the path would start with a double
        // slash.
        val newUrl = currentBaseUrl + request.url.toString().substringAfter(request.url.host)
        val newRequest = request.newBuilder().url(newUrl).build()

        it.proceed(newRequest)
    }.addInterceptor(logging).build()


    /**
     * Builds lazily on first call and then always returns that same instance; it is not rebuilt
     * when the base URL changes.
     */
    fun getRetrofit(): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder().baseUrl(currentBaseUrl)
                .addConverterFactory(GsonConverterFactory.create()).client(client).build()
        }
        return retrofit!!
    }

    /**
     * The new value is read by the interceptor on the next request and needs no rebuild.
     */
    fun updateBaseUrl(newBaseUrl: String) {
        currentBaseUrl = newBaseUrl
    }
}
