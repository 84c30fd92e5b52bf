/*
 * Holds one Retrofit UpdateApi, built lazily on first use. Its base URL comes from a JVM system
 * property, with a fixed default.
 */
package com.example.dmg.updater

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object UpdateClient {
    /**
     * Read once when the object initialises. Retrofit rejects a base URL that doesn't end in a
     * slash, so any override must end in one too.
     */
    private val BASE_URL = System.getProperty("stockease.update.url", "https://updates.example/")

    val api: UpdateApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(UpdateApi::class.java)
    }
}
