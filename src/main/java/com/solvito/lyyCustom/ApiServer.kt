/*
 * Builds the common request parameters and sends a GET to CCAudioUser/GetAll. The caller's list
 * callback is wrapped in CCAudioUserCallBack, which receives the result.
 */
package com.solvito.lyyCustom

import com.solvito.tiku.http.HttpMethods
import com.example.networkRequest.base.http.ApiConstant
import com.solvito.wantiku.bean.CCAudioUserBean

object ApiServer {


    fun getCCAudioUserGet(audioType: Int, call: (List<CCAudioUserBean>) ->Unit) {
        val param = ApiConstant.getCommonParams()
        HttpMethods.getInstance()
            .startHttpsGetRequest(CCAudioUserCallBack(call), "CCAudioUser/GetAll", param)
    }
}
