/*
 * Lazily builds the Retrofit MobileAuthApi on an OkHttp client with a 10-second connect timeout
 * and 15-second read and write timeouts, logging only request and response lines.
 */
package com.example.dmg.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NexusApiClient {
    /**
     * Uses the same property and fallback as ApiClient, but without "api/", so auth endpoints
     * resolve at the root path.
     */
    private val BASE_URL = System.getProperty("stockease.hq.url", "http://10.129.0.42/StockEase/")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()

    /**
     * Created on first access and shared after that.
     */
    val mobileAuthApi: MobileAuthApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MobileAuthApi::class.java)
    }
}
