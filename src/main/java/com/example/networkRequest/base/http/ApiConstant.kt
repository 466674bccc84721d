package com.example.networkRequest.base.http

/**
 * 接口地址、公共请求头与公共参数
 */
object ApiConstant {
    /** A setting: -Dapi.base.url, or this field, points the app at its server. */
    @JvmField
    var BASE_URL: String = System.getProperty("api.base.url", "http://127.0.0.1:8080/")

    /**
     * Sent on every request; the tests expect both headers on a GET.
     */
    val commonHeads: Map<String, String> = mapOf("Accept" to "application/json", "platform" to "android")

    /**
     * A new map on each call, so a caller may add keys without changing anyone else's.
     */
    fun getCommonParams(): MutableMap<String, Any> = mutableMapOf("platform" to "android")
}
