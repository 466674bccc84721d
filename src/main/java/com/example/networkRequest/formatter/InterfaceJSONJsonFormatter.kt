package com.example.networkRequest.formatter

import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter
import com.elvishew.xlog.formatter.message.json.JsonFormatter

/** 日志里的返回 JSON: 先写接口地址, 再写排版后的 JSON */
class InterfaceJSONJsonFormatter(private val url: String) : JsonFormatter {
    /**
     * A new DefaultJsonFormatter on each call; the url line goes first, unformatted.
     */
    override fun format(data: String): String = url + "\n" + DefaultJsonFormatter().format(data)
}
