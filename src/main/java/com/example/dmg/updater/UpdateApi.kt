/*
 * Retrofit interface with one GET that returns the latest update as UpdateInfo.
 */
package com.example.dmg.updater

import retrofit2.Call
import retrofit2.http.GET

interface UpdateApi {
    @GET("api/latest.php")
    fun getLatestUpdate(): Call<UpdateInfo>
}
