package com.example.networkRequest.base.http

import com.network.common_http.base.http.ApiService
import com.network.common_http.util.CommonUtil
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** One Retrofit on ApiConstant.BASE_URL, made anew when that setting changes. */
class RetrofitClient private constructor(private val baseUrl: String) {
    /**
     * Built once per instance, so the service stays bound to this baseUrl. Retrofit rejects a base
     * URL that doesn't end in a slash.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(CommonUtil.getGsonInstance()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)

    companion object {
        private var instance: RetrofitClient? = null

        // Synchronized so two threads never both build a client. A changed BASE_URL (the tests set
        // one per case) replaces the old instance.
        fun getInstance(): RetrofitClient = synchronized(this) {
            instance?.takeIf { it.baseUrl == ApiConstant.BASE_URL }
                ?: RetrofitClient(ApiConstant.BASE_URL).also { instance = it }
        }
    }
}
