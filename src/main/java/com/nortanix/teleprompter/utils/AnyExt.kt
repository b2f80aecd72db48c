/*
 * Shared helpers for JSON and HTTP client setup, input checks, keyboard control, timestamp text,
 * JSON pretty-printing and phone validation.
 */
package com.nortanix.teleprompter.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.nortanix.teleprompter.utils.http.ApiService
import com.nortanix.teleprompter.utils.http.RetrofitClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

const val URL_PRIVATE = "https://www.vendor.example/public/privacy.html"
const val URL_PRIVACY_POLICY_1 = "https://www.vendor.example/public/app_user.html"
const val URL_PRIVACY_POLICY_2 = "https://www.vendor.example/public/privacy.html"
const val URL_HELP = "http://www.vendor.example/public/help.mp4"
const val URL_PARTNER = "http://api.vendor.example/index/index?id=2"

const val MIMETYPE_TXT = "text/plain"
const val MIMETYPE_DOC = "application/msword"
const val MIMETYPE_DOCX =
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

/**
 * Builds a new Moshi on each call; the Kotlin reflection adapter lets it map Kotlin classes
 * without generated adapters.
 */
fun moshi(): Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

fun http(): ApiService {
    // A fresh Retrofit service is built per call, reusing the shared OkHttp client; the base URL
    // can be overridden through the teleprompter.api.url system property.
    return Retrofit.Builder()
        .baseUrl(System.getProperty("teleprompter.api.url", "http://api.vendor.example"))
        .client(RetrofitClient.mClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi()))
        .build().create(ApiService::class.java)
}

// 判断editText不能为空并提示
fun EditText.checkNotEmpty(text: String = hint.toString()): Boolean {
    // Whitespace-only text counts as filled, since only emptiness is checked.
    return if (this.text.toString().isEmpty()) {
        context.toast(text)
        false
    } else {
        true
    }
}

@SuppressLint("SimpleDateFormat")
fun Long.date(): String {
    // The receiver is seconds since the epoch, scaled to milliseconds and formatted in the device
    // time zone; 1 becomes 1000 ms, one second past midnight 1970 UTC.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(this * 1000))
}

fun hideKeyboard(view: View) {
    val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun showInput(editText: EditText) {
    editText.requestFocus()
    val inputManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

fun CountDownTimer.dispose() {
    cancel()
    // onFinish is called by hand because cancel alone does not fire it, so finish logic also runs
    // on an early stop.
    onFinish()
}

// JSON文本缩进后返回，其他文本原样返回
fun formatJson(json: String): String = try {
    // Trimming only picks the parser; the untrimmed text is what gets parsed, and an empty string
    // falls to the else branch and comes back unchanged.
    when (json.trim().firstOrNull()) {
        '{' -> JSONObject(json).toString(4)
        '[' -> JSONArray(json).toString(4)
        else -> json
    }
} catch (e: JSONException) {
    json
}

// 手机号正确时返回空字符串，否则返回提示语
fun checkPhone(phone: String): String = when {
    phone.isEmpty() -> "请输入手机号"
    // Requires exactly eleven digits starting with 1, so a ten-digit number or one with a plus
    // prefix fails.
    !Regex("^1\\d{10}$").matches(phone) -> "请输入正确的手机号"
    else -> ""
}
