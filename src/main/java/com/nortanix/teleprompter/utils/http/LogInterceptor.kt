/*
 * OkHttp interceptor that merges shared headers into each request. When isDebug is on and level is
 * not NONE, it also passes the request, response and timing to Printer. Text-like bodies (json,
 * xml, plain, html) are printed as content and anything else as a file entry. A text response body
 * is read whole for printing, so the response is rebuilt with a fresh body for the caller.
 */
package com.nortanix.teleprompter.utils.http

import com.nortanix.teleprompter.utils.formatJson
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.platform.Platform
import java.io.IOException
import java.util.concurrent.TimeUnit

class LogInterceptor : Interceptor {
    /**
     * logger
     */
    var logger: Logger? = null

    var type = Platform.INFO

    /**
     * request tag
     */
    var requestTag = "HttpRequest"

    /**
     * response tag
     */
    var responseTag = "HttpResponse"

    /**
     * log level
     */
    var level = Level.BASIC

    /**
     * is log mode
     */
    var isDebug = false

    /**
     * Shared extra headers; the headers getter builds a new Headers snapshot from this builder on
     * each access.
     */
    private val headersBuilder = Headers.Builder()

    private val headers: Headers
        get() = headersBuilder.build()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        if (headers.size > 0) {
            val requestHeaders = request.headers
            val it: Iterator<String> = requestHeaders.names().iterator()
            val builder = request.newBuilder()
            // The shared headers are set first and the request's own headers are appended after
            // them, so a name present in both keeps both values.
            builder.headers(headers)
            while (it.hasNext()) {
                val name = it.next()
                val value = requestHeaders[name]
                builder.addHeader(name, value!!)
            }
            request = builder.build()
        }

        // Without debug mode, or at NONE, the request goes out with no printing and no timing.
        if (!isDebug || level == Level.NONE) {
            return chain.proceed(request)
        }
        val requestBody = request.body
        val subtype = requestBody?.contentType()?.subtype
        if (subtype != null) {
            if (subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("plain") || subtype.contains("html")
            ) {
                Printer.printJsonRequest(this, request)
            } else {
                Printer.printFileRequest(this, request)
            }
        } else {
            Printer.printFileRequest(this, request)
        }

        val st = System.nanoTime()
        val response = chain.proceed(request)
        val pathSegments = request.url.encodedPathSegments
        // toMillis truncates, so an elapsed time of 1,700,000 ns is logged as 1 ms.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - st)
        val headersString = response.headers.toString()
        val statusCode = response.code
        val isSuccessful = response.isSuccessful
        val responseBody = response.body!!

        var body = responseBody.contentType()?.subtype


        if (body != null) {
            if (body.contains("json") || body.contains("xml")
                || body.contains("plain") || body.contains("html")
            ) {
                // string() consumes the one-shot body stream, so the original response body cannot
                // be read again.
                val bodyString = responseBody.string()
                val prettyJson = formatJson(bodyString)
                Printer.printJsonResponse(
                    this, tookMs, isSuccessful,
                    statusCode, headersString, prettyJson, pathSegments
                )
                body = bodyString
                // Wrapping the text already read in a new body keeps it readable for later
                // interceptors and Retrofit.
                val wrappedBody = ResponseBody.create(responseBody.contentType(), body)
                return response.newBuilder().body(wrappedBody).build()
            }
        }
        Printer.printFileResponse(
            this, tookMs, isSuccessful,
            statusCode, headersString, pathSegments
        )
        return response
    }

    /**
     * log handler
     */
    interface Logger {
        fun log(level: Int, tag: String, msg: String)

        companion object {
            // Default logger that forwards messages to OkHttp's platform log at the given level.
            val DEFAULT: Logger =
                object : Logger {
                    override fun log(level: Int, tag: String, msg: String) {
                        Platform.get().log(msg, level, null)
                    }
                }
        }
    }
}
