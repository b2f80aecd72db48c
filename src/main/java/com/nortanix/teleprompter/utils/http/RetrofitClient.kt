/*
 * Builds Retrofit service proxies over one lazily created OkHttp client, which tags each request
 * with the saved user token and logs it at basic level; JSON is decoded with the shared Moshi
 * instance.
 */
package com.nortanix.teleprompter.utils.http

import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.moshi
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitClient {

    val mClient by lazy {
        // The token is read on every request, so a later login applies without rebuilding the
        // client, and a missing token is sent as an empty header.
        OkHttpClient.Builder().addInterceptor { chain ->
            chain.request().newBuilder()
                .addHeader("token", SP.user.token ?: "")
                .build().let(chain::proceed)
        }
            .addInterceptor(
                LogInterceptor().apply {
                    isDebug = false
                    level = Level.BASIC
                    type = Platform.INFO
                }
            )
            .build()
    }

    inline fun <reified T> create(): T {
        return Retrofit.Builder()
            .baseUrl("https://api.server.example")
            .client(mClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi()))
            .build()
            .create(T::class.java)
    }
}
