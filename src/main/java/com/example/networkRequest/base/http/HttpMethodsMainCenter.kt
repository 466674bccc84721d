/*
 * Keeps one lazily created HttpMethodsImpl behind an abstract request API; callers get it from
 * getInstance, call init, then send requests with httpsRequest.
 */
package com.example.networkRequest.base.http

import android.content.Context
import com.network.common_http.base.http.HttpMethodsImpl

/**
 * 网路请求中心
 */
abstract class HttpMethodsMainCenter {
    companion object {
        @Volatile
        private var instance: HttpMethodsMainCenter? = null

        /**
         * The second null check inside synchronized stops two threads that both saw null from each
         * creating an instance.
         */
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: HttpMethodsImpl().also { instance = it }
        }
    }


    abstract fun init(context: Context)

    abstract fun httpsRequest(
        httpEnum: HttpEnum,
        interfaceName: String, data: Map<String, Any>,
        responseData: (String) -> Unit,
        errorMessage: (String, String) -> Unit
    )

    enum class HttpEnum{
        POST,GET
    }

}
