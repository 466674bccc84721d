package com.network.common_http.base.http

import com.example.networkRequest.base.http.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/** 接口名相对 BASE_URL: POST 以 JSON 体发参数, GET 以查询参数发 */
@JvmSuppressWildcards
interface ApiService {
    @POST
    fun postRxBody(@Url interfaceName: String, @Body data: Map<String, Any>, @HeaderMap heads: Map<String, String>): Observable<BaseResponse>

    @GET
    fun getRxBody(@Url interfaceName: String, @QueryMap data: Map<String, Any>, @HeaderMap heads: Map<String, String>): Observable<BaseResponse>
}
