/*
 * Asks the update server for the latest release and decides whether the installed build should
 * update. check enqueues an asynchronous Retrofit call through the shared UpdateClient API and
 * returns before any result arrives. The response is checked in order: HTTP status, non-empty
 * body, app ID, APK URL prefix and checksum format. After that, the installed version code is read
 * from PackageManager and compared with the server's. Every path through the two callbacks ends in
 * exactly one call to onUpdateAvailable, onNoUpdate or onError.
 */
package com.example.dmg.updater

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object UpdateChecker {

    /**
     * Must equal the app_id in the response. A mismatch is reported through onError rather than
     * treated as no update.
     */
    private const val EXPECTED_APP_ID = "com.example.dmg"

    fun check(
        context: Context,
        onUpdateAvailable: (UpdateInfo) -> Unit,
        onNoUpdate: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The callback captures the application context instead of the caller's, so a passed
        // Activity is not kept reachable while the request is pending.
        val appContext = context.applicationContext

        Log.d(
            "StockEaseUpdater",
            "Update check started"
        )

        UpdateClient.api.getLatestUpdate()
            .enqueue(object : Callback<UpdateInfo> {

                override fun onResponse(
                    call: Call<UpdateInfo>,
                    response: Response<UpdateInfo>
                ) {
                    Log.d(
                        "StockEaseUpdater",
                        "Server responded: HTTP ${response.code()}"
                    )

                    Log.d(
                        "StockEaseUpdater",
                        "Response body: ${response.body()}"
                    )

                    // Any non-2xx code stops the check here, with the numeric code included in the
                    // error text.
                    if (!response.isSuccessful) {
                        onError(
                            "Update server returned HTTP ${response.code()}"
                        )
                        return
                    }

                    val info = response.body()

                    if (info == null) {
                        onError(
                            "The update server returned an empty response."
                        )
                        return
                    }

                    if (info.app_id != EXPECTED_APP_ID) {
                        onError(
                            "The update server returned an unexpected app ID."
                        )
                        return
                    }

                    // Only accept APKs served from the update host
                    if (
                        !info.apk_url.startsWith(
                            "https://updates.example/"
                        )
                    ) {
                        onError(
                            "The APK URL is not from the trusted StockEase host."
                        )
                        return
                    }

                    // Expect a 64-character hex SHA-256 digest
                    if (
                        !Regex("(?i)^[a-f0-9]{64}$")
                            .matches(info.sha256)
                    ) {
                        onError(
                            "The update checksum is invalid."
                        )
                        return
                    }

                    // The PackageInfoFlags overload exists only from Android 13 (TIRAMISU). Older
                    // releases use the int-flags overload, which is deprecated on newer ones. If
                    // either lookup throws, the check ends in onError instead of crashing inside
                    // the callback.
                    val currentVersionCode = try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            appContext.packageManager
                                .getPackageInfo(
                                    appContext.packageName,
                                    PackageManager.PackageInfoFlags.of(0)
                                )
                                .longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            appContext.packageManager
                                .getPackageInfo(
                                    appContext.packageName,
                                    0
                                )
                                .longVersionCode
                        }
                    } catch (e: Exception) {
                        onError(
                            "Unable to read the installed app version."
                        )
                        return
                    }

                    Log.d(
                        "StockEaseUpdater",
                        "Installed version code: $currentVersionCode"
                    )

                    Log.d(
                        "StockEaseUpdater",
                        "Server version code: ${info.version_code}"
                    )

                    Log.d(
                        "StockEaseUpdater",
                        "Update available flag: ${info.update_available}"
                    )

                    // Both conditions must hold. With installed version 12, a server version of 13
                    // and update_available true gives an update. The same versions with the flag
                    // false, or a server version of 12, give onNoUpdate. The Int version_code is
                    // widened to Long for the comparison.
                    val shouldUpdate =
                        info.version_code > currentVersionCode &&
                            info.update_available

                    if (shouldUpdate) {
                        Log.d(
                            "StockEaseUpdater",
                            "Decision: UPDATE AVAILABLE"
                        )
                        onUpdateAvailable(info)
                    } else {
                        Log.d(
                            "StockEaseUpdater",
                            "Decision: NO UPDATE"
                        )
                        onNoUpdate()
                    }
                }

                override fun onFailure(
                    call: Call<UpdateInfo>,
                    t: Throwable
                ) {
                    Log.e(
                        "StockEaseUpdater",
                        "Update request failed",
                        t
                    )

                    // Network and conversion failures arrive here. The message joins the
                    // exception's class name with its message and falls back to generic text when
                    // the message is null.
                    onError(
                        "${t.javaClass.simpleName}: ${t.message ?: "Unable to contact the update server."}"
                    )
                }
            })
    }
}
