/*
 * Every sign-in starts a new in-process BackendServer and points the app at it through a system
 * property. It then registers an account through the app's own API and launches from the splash
 * screen. next() follows the chain of started activities one intent at a time. Requests answer on
 * other threads, so waitUntil and settle keep idling Robolectric's main looper to deliver their
 * callbacks. server and controller hold the current server and the last built activity for the
 * tests.
 */
package com.nortanix.teleprompter

import android.app.Activity
import android.os.Looper
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.bean.isFirst
import com.nortanix.teleprompter.ui.MainActivity
import com.nortanix.teleprompter.ui.SplashActivity
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.http
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.BackendServer

/**
 * Shared by the tests: a fresh stand-in server in-process with the app pointed at it, accounts made through the
 * app's own API, and the app started as the launcher starts it.
 */
object TestApp {
    lateinit var server: BackendServer
    private var phones = 0

    /** A fresh stand-in server for this test; http() reaches it through the setting. */
    fun serve(): BackendServer {
        // Stops the previous server first, so only one runs at a time.
        if (::server.isInitialized) server.stop()
        server = BackendServer.start(0)
        System.setProperty("teleprompter.api.url", server.url())
        return server
    }

    /** Starts the app as the launcher does. */
    fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Each call gives the next number: the first is 13800000001, the second 13800000002. Past 9999
     * the field widens to five digits.
     */
    fun newPhone() = "1380000%04d".format(++phones)

    /** Registers an account on the stand-in and saves its user as a sign-in does; renew spends an activation code. */
    fun newAccount(phone: String = newPhone(), password: String = "secret1", renew: Boolean = true): User = runBlocking {
        http().smsSend(phone)
        // The SMS send makes the server issue a code, which is read back from the server to
        // register.
        val user = http().userRegister(phone, password, server.smsCode(phone)).data!!
        SP.user = user
        // Renewal needs the saved user, so it comes after SP.user is set; an answer code of 1 is
        // asserted as success.
        if (renew) assertEquals(1, http().userUseCodeRenewal(server.activationCodes().first()).code)
        user
    }

    /** Signed in (with what [seed] saves) and past the first run: starts the app and returns its main screen. */
    fun startSignedIn(renew: Boolean = true, seed: () -> Unit = {}): MainActivity {
        serve()
        newAccount(renew = renew)
        seed()
        // Clearing isFirst before launching lets next() find MainActivity as the activity the
        // splash starts.
        SP.sp.encode(isFirst, false)
        launch()
        // settle lets the main screen's first requests answer before the test looks at it.
        return next(MainActivity::class.java).also { settle() }
    }

    /** The controller of the activity that [next] built last. */
    lateinit var controller: ActivityController<*>

    /** Builds the next activity that the app started, which must be of the given type. */
    fun <T : Activity> next(type: Class<T>): T {
        // Takes the oldest pending started intent. None at all, or one for another class, fails
        // the test.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("no activity started, expected ${type.simpleName}")
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().also { controller = it }.get()
    }

    /** Runs the main looper until the condition holds (requests run on other threads). */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Idles and checks before testing the deadline, so a condition already true returns at
        // once. Otherwise it polls every 10 ms and fails after timeoutMs, 10 s by default.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Lets pending requests answer and the main looper run them. */
    fun settle(ms: Long = 300) {
        // Unlike waitUntil, this always runs the full time, 300 ms by default.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
