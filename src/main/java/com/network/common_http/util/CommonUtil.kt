package com.network.common_http.util

import com.google.gson.Gson

object CommonUtil {
    /**
     * Gson instances are thread-safe, so every thread may share this one.
     */
    private val gson = Gson()

    /** 全局共用一个 Gson */
    @JvmStatic
    fun getGsonInstance(): Gson = gson
}
