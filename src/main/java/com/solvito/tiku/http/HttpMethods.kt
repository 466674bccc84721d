package com.solvito.tiku.http

import android.util.Log
import com.example.networkRequest.base.http.HttpMethodsMainCenter

/** The app's face of the one network centre. */
object HttpMethods {
    fun getInstance() = this

    fun startHttpsGetRequest(callBack: (String) -> Unit, interfaceName: String, params: Map<String, Any>) {
        // Failures only reach this log line, with the interface name, code and message.
        HttpMethodsMainCenter.getInstance().httpsRequest(HttpMethodsMainCenter.HttpEnum.GET, interfaceName, params, callBack) { code, msg ->
            Log.w("HttpMethods", "$interfaceName: $code $msg")
        }
    }
}
