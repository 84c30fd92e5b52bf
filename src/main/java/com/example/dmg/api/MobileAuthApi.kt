/*
 * Declares three mobile authentication calls (login, logout and session validation), each a
 * suspend POST that sends a JSON body to a PHP endpoint under NexusApiClient's base URL. Because
 * each call returns a Retrofit Response, callers read the HTTP status and error body themselves
 * rather than getting an exception on a non-2xx code.
 */
package com.example.dmg.api

import com.example.dmg.data.models.GenericApiResponse
import com.example.dmg.data.models.MobileLoginRequest
import com.example.dmg.data.models.MobileLoginResponse
import com.example.dmg.data.models.MobileLogoutRequest
import com.example.dmg.data.models.SessionValidationRequest
import com.example.dmg.data.models.SessionValidationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface MobileAuthApi {
    @POST("mobile_login.php")
    suspend fun login(@Body request: MobileLoginRequest): Response<MobileLoginResponse>

    @POST("mobile_logout.php")
    suspend fun logout(@Body request: MobileLogoutRequest): Response<GenericApiResponse>

    @POST("mobile_validate_session.php")
    suspend fun validateSession(@Body request: SessionValidationRequest): Response<SessionValidationResponse>
}
