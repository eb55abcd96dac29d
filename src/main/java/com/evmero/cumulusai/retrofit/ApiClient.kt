/*
 * Holds lazily built Retrofit instances for the app's servers; each one delivers callbacks on the
 * main thread and parses JSON with Gson. client and getotpClient share one cached instance on the
 * API base URL, which uses fixed timeouts and a logging interceptor set to log nothing. aboutus
 * and forceUpdate keep their own separate instances. Each instance is built on its first request
 * and returned unchanged after that, without any locking.
 */
package com.evmero.cumulusai.retrofit

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // Settings (system properties) that point the app at another server; the defaults are the app's own.
    val BASE_URL: String = System.getProperty("cumulusai.newsUrl", "https://newsapi.org/v2/")
    val BASE_URL_OTP: String = System.getProperty("cumulusai.apiUrl", "https://app.vendor.example/cumulus_ai_api/")
    val ABOUT_US_URL_OTP: String = System.getProperty("cumulusai.aboutUsUrl", "https://app.vendor.example/CentralUtility/")

    // Answers are handed to the main thread, as Retrofit does by itself only when it finds the Dalvik VM.
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    /**
     * Cache shared by client and getotpClient; whichever runs first decides the OkHttp settings
     * that all later calls reuse.
     */
    private var retrofit: Retrofit? = null
    private var aboutusretrofit: Retrofit? = null
    private var forceUpdateretrofit: Retrofit? = null
    val client: Retrofit
        get() {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            // Nothing is logged: the requests and answers carry OTPs, tokens and personal data.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            // Masks the Authorization value should the logging level ever be raised above NONE.
            httpLoggingInterceptor.redactHeader("Authorization")
            // A new OkHttpClient is built on every access, but only the one built when the cache
            // is still null ends up inside the Retrofit instance.
            val client =
                OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(
                    20,
                    TimeUnit.SECONDS
                ).readTimeout(30, TimeUnit.SECONDS).addInterceptor(
                    httpLoggingInterceptor
                ).build()
            if (retrofit == null) {
                retrofit = Retrofit.Builder().baseUrl(BASE_URL_OTP).callbackExecutor(mainThread)
                    .addConverterFactory(GsonConverterFactory.create()).client(
                        client
                    ).build()
            }
            return retrofit!!
        }

    fun getotpClient(): Retrofit {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        httpLoggingInterceptor.redactHeader("Authorization")
        val client =
            OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(
                20,
                TimeUnit.SECONDS
            ).readTimeout(30, TimeUnit.SECONDS).addInterceptor(
                httpLoggingInterceptor
            ).build()
        if (retrofit == null) {
            retrofit = Retrofit.Builder().baseUrl(BASE_URL_OTP).callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create()).client(
                    client
                ).build()
        }
        return retrofit!!
    }

    //Need this function to be called to get aboutus data
    fun aboutus(): Retrofit {
        if (aboutusretrofit == null) {
            // No client() is set, so Retrofit uses a default OkHttpClient without the timeouts and
            // interceptor above.
            aboutusretrofit = Retrofit.Builder().baseUrl(ABOUT_US_URL_OTP).callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create()).build()
        }
        return aboutusretrofit!!
    }


    fun forceUpdate(): Retrofit {
        if (forceUpdateretrofit == null) {
            // Same base URL as client, but a separate instance with default OkHttp settings.
            forceUpdateretrofit = Retrofit.Builder().baseUrl(BASE_URL_OTP).callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create()).build()
        }
        return forceUpdateretrofit!!
    }
}
