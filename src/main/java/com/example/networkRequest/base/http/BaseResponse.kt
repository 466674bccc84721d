package com.example.networkRequest.base.http

import com.google.gson.JsonElement

/** 接口返回的外层: msgCode 1 为成功 */
data class BaseResponse(val msgCode: Int?, val msg: String?, val data: JsonElement?)
