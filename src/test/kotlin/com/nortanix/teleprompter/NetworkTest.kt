/*
 * Tests of the network layer: how a refused token logs the user out, what LogInterceptor adds and
 * logs, when onError callbacks run, and how formatJson prints. The logout tests sign in normally,
 * then overwrite the saved token so the personal centre's user request is refused. They check that
 * the saved user and token are cleared, that the message is shown as a toast and that login opens.
 * The interceptor test drives a bare OkHttpClient against the server, with a second interceptor
 * recording the headers each request really carries.
 */
package com.nortanix.teleprompter

import android.view.View
import com.nortanix.teleprompter.TestApp.next
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.ui.LoginActivity
import com.nortanix.teleprompter.ui.MineActivity
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.formatJson
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import com.nortanix.teleprompter.utils.http.Level
import com.nortanix.teleprompter.utils.http.LogInterceptor
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /** Signed in, then the saved token is replaced: the personal centre's request answers 401. */
    private fun unauthorisedWith(token: String, message: String) {
        val main = TestApp.startSignedIn()
        assertTrue(SP.userInfo.username!!.isNotEmpty())
        // An unknown token is answered with code 401 in the body and the server's message. An
        // empty token gets HTTP 401 and the app's own message.
        SP.user = User(token, "")
        main.findViewById<View>(R.id.iv_mine).performClick()
        next(MineActivity::class.java)
        waitUntil("logged out") { SP.userInfo.username == "" }
        assertEquals("", SP.user.token)
        assertEquals(message, TestApp.toast())
        next(LoginActivity::class.java)
    }

    @Test
    fun code401InBodyLogsOutWithTheServersMessage() = unauthorisedWith("no-such-token", "登录已失效，请重新登录")

    @Test
    fun httpStatus401LogsOut() = unauthorisedWith("", "请重新登录")

    /**
     * Keeps every log line as "tag message", so the test can count and inspect them.
     */
    private class Recorder : LogInterceptor.Logger {
        val lines = mutableListOf<String>()
        override fun log(level: Int, tag: String, msg: String) {
            lines.add("$tag $msg")
        }
    }

    private fun call(interceptor: LogInterceptor, seen: MutableList<Headers>): String {
        // The recording interceptor is added after LogInterceptor, so it sees the headers
        // LogInterceptor added.
        val client = OkHttpClient.Builder().addInterceptor(interceptor)
            .addInterceptor { chain -> seen.add(chain.request().headers); chain.proceed(chain.request()) }.build()
        val request = Request.Builder().url(TestApp.server.url() + "/api/sms/send?mobile=13600000000")
            .header("token", "abc").build()
        return client.newCall(request).execute().body!!.string()
    }

    @Test
    fun logInterceptorMergesHeadersAndLogsWhenDebug() {
        TestApp.serve()
        val recorder = Recorder()
        // headersBuilder is private, so App-Version is added to it by reflection. Every later
        // request then carries it alongside its own token header.
        val interceptor = LogInterceptor().apply { logger = recorder; isDebug = true; level = Level.BODY }
        (LogInterceptor::class.java.getDeclaredField("headersBuilder").apply { isAccessible = true }
            .get(interceptor) as Headers.Builder).add("App-Version", "1.0.0")
        val seen = mutableListOf<Headers>()
        val body = call(interceptor, seen)
        assertTrue(body.contains("\"code\":1"))
        assertEquals("1.0.0", seen[0]["App-Version"])
        assertEquals("abc", seen[0]["token"])
        // At BODY level each call logs two lines: the request, then the response with its JSON
        // body indented.
        assertTrue(recorder.lines[0].startsWith("HttpRequest GET http://127.0.0.1"))
        assertTrue(recorder.lines[1].startsWith("HttpResponse /api/sms/send - 200 OK"))
        assertTrue(recorder.lines[1].contains("\n    \"code\": 1"))

        // Neither isDebug false nor Level.NONE logs anything, so the count stays at 2, yet the
        // third call still carries the header.
        interceptor.isDebug = false
        call(interceptor, seen)
        interceptor.isDebug = true
        interceptor.level = Level.NONE
        call(interceptor, seen)
        assertEquals(2, recorder.lines.size)
        assertEquals("1.0.0", seen[2]["App-Version"])
    }

    @Test
    fun errorCallbackRunsOnlyWhenTheRequestFails() = runBlocking {
        val main = TestApp.startSignedIn()
        val fragment = main.supportFragmentManager.fragments.first()
        var calls = 0
        // With a valid token the request succeeds and neither callback runs.
        flow { emit(http().userUserInfo()) }.common().onError(main) { calls++ }.onError(fragment) { calls++ }.collect()
        assertEquals(0, calls)
        SP.user = User("no-such-token", "")
        // With an unknown token each failing flow runs its one callback, once for an activity
        // owner and once for a fragment owner: 2 in all.
        flow { emit(http().userUserInfo()) }.common().onError(main) { calls++ }.collect()
        flow { emit(http().userUserInfo()) }.common().onError(fragment) { calls++ }.collect()
        assertEquals(2, calls)
    }

    @Test
    fun formatJsonIndentsJsonOnly() {
        // Arrays and objects get four-space indents; plain text and JSON that does not parse come
        // back unchanged.
        assertEquals("[\n    1\n]", formatJson("[1]"))
        assertEquals("{\n    \"a\": 1\n}", formatJson("{\"a\":1}"))
        assertEquals("plain text", formatJson("plain text"))
        assertEquals("{broken", formatJson("{broken"))
    }
}
