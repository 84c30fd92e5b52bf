/*
 * Declares the four stocktake POST endpoints, each returning a Retrofit Call that the caller must
 * execute or enqueue. ApiClient supplies the implementation under its "api/" base path.
 */
package com.example.dmg.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface StocktakeApi {

    @POST("stocktake_create_or_get_bin.php")
    fun createBin(
        @Body request: CreateBinRequest
    ): Call<CreateBinResponse>

    @POST("stocktake_save_item.php")
    fun saveItem(
        @Body request: SaveItemRequest
    ): Call<BasicResponse>

    @POST("stocktake_upload_batch.php")
    fun uploadBatch(
        @Body request: UploadBatchRequest
    ): Call<UploadBatchResponse>

    @POST("stocktake_close_bin.php")
    fun closeBin(
        @Body request: CloseBinRequest
    ): Call<BasicResponse>
}
