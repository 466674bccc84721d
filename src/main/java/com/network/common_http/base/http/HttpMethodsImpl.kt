/*
 * Sends a Retrofit request with the shared headers, as POST or GET depending on the enum. It logs
 * the URL, parameters, headers and response through XLog. The call runs on the io scheduler, and
 * its result arrives on the Android main thread. A BaseResponse with msgCode 1 passes its data,
 * turned back into JSON, to responseData. Any other code, or a stream error, goes to errorMessage.
 */
package com.network.common_http.base.http

import android.content.Context
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.example.networkRequest.base.http.ApiConstant
import com.example.networkRequest.base.http.BaseResponse
import com.example.networkRequest.base.http.HttpMethodsMainCenter
import com.example.networkRequest.base.http.RetrofitClient
import com.example.networkRequest.formatter.InterfaceJSONJsonFormatter
import com.network.common_http.util.CommonUtil
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * 网络请求具体实现类
 */
class HttpMethodsImpl : HttpMethodsMainCenter() {
    /**
     * Weak, so this long-lived singleton does not keep the given Context alive.
     */
    private var weakReference: WeakReference<Context>? = null
    private val httpInfo = "httpInfo" //请求信息
    private val httpJson = "httpJson" //json外那一层
    private val httpHead = "httpHead" //请求头
    override fun init(context: Context) {
        weakReference = WeakReference(context)
        XLog.init(
            LogConfiguration.Builder()
                .enableThreadInfo()
                .enableStackTrace(1)
                .enableBorder()
                .logLevel(LogLevel.NONE)
                .build()
        )
    }

    override fun httpsRequest(
        httpEnum: HttpEnum,
        interfaceName: String,
        data: Map<String, Any>,
        responseData: (String) -> Unit,
        errorMessage: (String, String) -> Unit
    ) {
        // Any exception thrown while logging, building or subscribing is caught here, and then
        // neither callback is called.
        runCatching {


            XLog.tag(httpInfo).i(ApiConstant.BASE_URL + interfaceName + "接口参数: " + CommonUtil.getGsonInstance().toJson(data))
            XLog.tag(httpHead).i(ApiConstant.BASE_URL + interfaceName + ">>Header: " + CommonUtil.getGsonInstance().toJson(ApiConstant.commonHeads))

            val apiService: ApiService = RetrofitClient.getInstance().apiService
            // The if/else is an expression that yields the request's Observable, which is then
            // scheduled and subscribed.
            if (httpEnum == HttpEnum.POST) {
                apiService.postRxBody(interfaceName, data, ApiConstant.commonHeads)
            } else {
                apiService.getRxBody(interfaceName, data, ApiConstant.commonHeads)
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<BaseResponse> {
                override fun onSubscribe(d: Disposable) {
                    if (d.isDisposed) {
                        d.dispose()
                    }
                }

                override fun onNext(response: BaseResponse) {
                    // Logging is wrapped on its own, so a failure to format the response still
                    // lets the callbacks below run.
                    runCatching {
                        XLog.tag(httpJson)
                            .jsonFormatter(InterfaceJSONJsonFormatter(ApiConstant.BASE_URL + interfaceName))
                            .json(CommonUtil.getGsonInstance().toJson(response))
                    }
                    val msgCode = response.msgCode
                    // When the server sends no msg, this fixed text is used so errorMessage always
                    // gets a non-null message.
                    val msg = if (response.msg == null) "接口没有返回错误信息" else response.msg
                    // Gson writes a null data field as the string "null".
                    val dataJson = CommonUtil.getGsonInstance().toJson(response.data)
                    // For example, msgCode 1 calls responseData(dataJson). A msgCode of 0 gives
                    // errorMessage("0", msg), and a missing msgCode gives errorMessage("null",
                    // msg).
                    if (msgCode == null || msgCode != 1) {
                        //失败
                        errorMessage(msgCode.toString(), msg)
                    } else {
                        //成功
                        responseData(dataJson)
                    }
                }

                override fun onError(e: Throwable) {
                    // Network and parsing failures use this fixed code text in place of a server
                    // code, with an empty message when the exception has none.
                    errorMessage("系统错误", e.message ?: "")
                }

                override fun onComplete() {
                }
            })

        }

    }

}
