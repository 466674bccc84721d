package com.solvito.lyyCustom

import com.google.gson.reflect.TypeToken
import com.network.common_http.util.CommonUtil
import com.solvito.wantiku.bean.CCAudioUserBean

/** Parses the answer's data into CC audio users and hands them to call. */
class CCAudioUserCallBack(private val call: (List<CCAudioUserBean>) -> Unit) : (String) -> Unit {
    override fun invoke(data: String) {
        // The anonymous TypeToken keeps List<CCAudioUserBean>; without it Gson would build maps,
        // not beans.
        call(CommonUtil.getGsonInstance().fromJson(data, object : TypeToken<List<CCAudioUserBean>>() {}.type))
    }
}
