/*
 * Builds one shared Retrofit StocktakeApi whose base URL is the stockease.hq.url system property
 * (or a fallback) plus "api/", over an OkHttp client that logs full request and response bodies.
 */
package com.example.dmg.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * The property value needs a trailing slash, because "api/" is appended directly.
     */
    private val BASE_URL = System.getProperty("stockease.hq.url", "http://10.129.0.42/StockEase/") + "api/"

    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(logging)
        .build()

    val api: StocktakeApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(StocktakeApi::class.java)
}
