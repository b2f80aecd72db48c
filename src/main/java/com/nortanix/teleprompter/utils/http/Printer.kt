/*
 * Builds the log output for LogInterceptor. Requests log their method and URL; responses log their
 * path, code, OK or FAILED, and time. Both add headers from HEADERS level up. Only the JSON
 * variants add the body, and only at BODY level. The lines are joined with newlines and sent as
 * one message to the interceptor's logger, or to the default logger when none is set, under the
 * interceptor's type and the request or response tag.
 */
package com.nortanix.teleprompter.utils.http

import okhttp3.Request
import okio.Buffer

/**
 * 打印LogInterceptor的请求和响应：BASIC只打印请求行和状态，HEADERS加上头部，BODY再加上文本内容
 */
object Printer {

    private fun LogInterceptor.print(tag: String, lines: List<String>) {
        (logger ?: LogInterceptor.Logger.DEFAULT).log(type, tag, lines.joinToString("\n"))
    }

    private fun requestLines(interceptor: LogInterceptor, request: Request) = mutableListOf(
        "${request.method} ${request.url}"
    ).apply {
        if (interceptor.level >= Level.HEADERS && request.headers.size > 0) add(request.headers.toString().trimEnd())
    }

    fun printJsonRequest(interceptor: LogInterceptor, request: Request) {
        val lines = requestLines(interceptor, request)
        if (interceptor.level == Level.BODY) {
            // The body is written into a fresh okio Buffer and read back as UTF-8; a request
            // without a body adds an empty line.
            lines.add(Buffer().also { request.body?.writeTo(it) }.readUtf8())
        }
        interceptor.print(interceptor.requestTag, lines)
    }

    fun printFileRequest(interceptor: LogInterceptor, request: Request) {
        interceptor.print(interceptor.requestTag, requestLines(interceptor, request))
    }

    private fun responseLines(
        interceptor: LogInterceptor, tookMs: Long, isSuccessful: Boolean, code: Int,
        headers: String, segments: List<String>
    ) = mutableListOf(
        "/${segments.joinToString("/")} - $code ${if (isSuccessful) "OK" else "FAILED"} (${tookMs}ms)"
    ).apply {
        // Blank header text adds no line, and trimEnd drops trailing line breaks so no empty line
        // follows the headers.
        if (interceptor.level >= Level.HEADERS && headers.isNotBlank()) add(headers.trimEnd())
    }

    fun printJsonResponse(
        interceptor: LogInterceptor, tookMs: Long, isSuccessful: Boolean, code: Int,
        headers: String, body: String, segments: List<String>
    ) {
        val lines = responseLines(interceptor, tookMs, isSuccessful, code, headers, segments)
        if (interceptor.level == Level.BODY) lines.add(body)
        interceptor.print(interceptor.responseTag, lines)
    }

    fun printFileResponse(
        interceptor: LogInterceptor, tookMs: Long, isSuccessful: Boolean, code: Int,
        headers: String, segments: List<String>
    ) {
        interceptor.print(interceptor.responseTag, responseLines(interceptor, tookMs, isSuccessful, code, headers, segments))
    }
}
