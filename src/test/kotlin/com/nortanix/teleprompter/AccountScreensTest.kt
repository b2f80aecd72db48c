/*
 * Robolectric tests of first-run consent, sign-in, registration, phone checks and password change,
 * driven through real views against the server started by TestApp.serve. launch starts the app,
 * and next follows each newly started activity. toast reads the latest message, and waitUntil
 * waits for network results. type fills fields and click presses buttons, in the same order a user
 * would.
 */
package com.nortanix.teleprompter

import android.widget.EditText
import android.widget.TextView
import com.nortanix.teleprompter.TestApp.launch
import com.nortanix.teleprompter.TestApp.next
import com.nortanix.teleprompter.TestApp.toast
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.bean.isFirst
import com.nortanix.teleprompter.dialog.PrivacyPolicyDialog
import com.nortanix.teleprompter.ui.*
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.URL_PRIVACY_POLICY_1
import com.nortanix.teleprompter.utils.checkPhone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    private fun android.app.Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun android.app.Activity.click(id: Int) = findViewById<TextView>(id).performClick()

    /** Past the first run, signed out: the app starts on the sign-in screen. */
    private fun startSignedOut(): LoginActivity {
        TestApp.serve()
        SP.sp.encode(isFirst, false)
        launch()
        return next(LoginActivity::class.java)
    }

    @Test
    fun firstRunShowsPrivacyDialogAndAgreeIsRemembered() {
        TestApp.serve()
        val splash = launch()
        // single() fails if the splash holds any fragment besides the consent dialog.
        val dialog = splash.supportFragmentManager.fragments.single() as PrivacyPolicyDialog
        assertFalse(dialog.isCancelable)
        dialog.requireView().findViewById<TextView>(R.id.tv_agreement).performClick()
        // The agreement link must pass the first policy URL under the INTENT_EXTRASDATA key.
        assertEquals(URL_PRIVACY_POLICY_1, next(H5Activity::class.java).intent.getStringExtra("INTENT_EXTRASDATA"))
        dialog.requireView().findViewById<TextView>(R.id.tv_agree).performClick()
        next(LoginActivity::class.java)
        // A second launch shows no dialog, because agreeing stored isFirst as false.
        assertTrue(launch().supportFragmentManager.fragments.isEmpty())
        next(LoginActivity::class.java)
    }

    @Test
    fun disagreeClosesTheApp() {
        TestApp.serve()
        val splash = launch()
        (splash.supportFragmentManager.fragments.single() as PrivacyPolicyDialog).requireView()
            .findViewById<TextView>(R.id.tv_disagree).performClick()
        assertTrue(splash.isFinishing)
        // With a default of true, the read is true both when isFirst was never written and when it
        // was written true, so this checks that disagreeing stored no false.
        assertTrue(SP.sp.decodeBool(isFirst, true))
    }

    @Test
    fun relaunchThatBringsTheTaskToFrontOnlyFinishes() {
        TestApp.serve()
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        val splash = org.robolectric.Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        assertTrue(splash.isFinishing)
        assertTrue(splash.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun signInNeedsBothFieldsShowsServerMessageAndSavesToken() {
        val login = startSignedOut()
        TestApp.newAccount(phone = "13900000001", password = "right1")
        // The saved user is reset before the attempts, so a non-empty token later can only come
        // from this sign-in.
        SP.user = User("", "")
        login.click(R.id.tv_login)
        // The empty-field messages appear at once, phone first and then password, so no waiting is
        // needed.
        assertEquals("请输入手机号", toast())
        login.type(R.id.et_phone, "13900000001")
        login.click(R.id.tv_login)
        assertEquals("请输入密码", toast())
        login.type(R.id.et_password, "wrong")
        login.click(R.id.tv_login)
        // The wrong-password message comes back from the server, so the test waits for it.
        waitUntil("server message") { toast() == "账号或密码错误" }
        login.type(R.id.et_password, "right1")
        login.click(R.id.tv_login)
        waitUntil("main screen") { SP.user.token?.isNotEmpty() == true }
        next(MainActivity::class.java)
    }

    @Test
    fun registerWithSmsCode() {
        startSignedOut().click(R.id.tv_code)
        val register = next(CodeLoginActivity::class.java)
        // A seven-digit number is refused locally, before any code request.
        register.type(R.id.et_phone, "1380000")
        register.click(R.id.tv_getcode)
        assertEquals("请输入正确的手机号", toast())
        register.type(R.id.et_phone, "13700000007")
        register.click(R.id.tv_getcode)
        // Once a code is sent, the button shows a countdown ending in "s" and the phone field is
        // locked.
        waitUntil("countdown") { register.findViewById<TextView>(R.id.tv_getcode).text.endsWith("s") }
        assertFalse(register.findViewById<EditText>(R.id.et_phone).isEnabled)
        // The server hands out the code it issued for this number.
        register.type(R.id.et_code, TestApp.server.smsCode("13700000007"))
        register.type(R.id.et_password, "pass12")
        register.type(R.id.et_passwordagain, "pass13")
        register.click(R.id.tv_login)
        // Mismatched passwords are caught before the registration request is sent.
        assertEquals("两次密码不一致", toast())
        register.type(R.id.et_passwordagain, "pass12")
        register.click(R.id.tv_login)
        waitUntil("registered") { SP.user.token?.isNotEmpty() == true }
        next(MainActivity::class.java)
    }

    @Test
    fun checkPhoneRules() {
        // checkPhone returns an empty string for a valid number; a leading 2 or only ten digits
        // are refused.
        assertEquals("", checkPhone("13812345678"))
        assertEquals("请输入手机号", checkPhone(""))
        assertEquals("请输入正确的手机号", checkPhone("23812345678"))
        assertEquals("请输入正确的手机号", checkPhone("1381234567"))
    }

    @Test
    fun forgetPasswordScreenShowsItsTitle() {
        startSignedOut().click(R.id.tv_forgetpassword)
        assertEquals("忘记密码", next(ForgetPasswordActvity::class.java).findViewById<TextView>(R.id.titlebar_title).text)
    }

    @Test
    fun changePassword() {
        TestApp.startSignedIn().findViewById<android.view.View>(R.id.iv_mine).performClick()
        val phone = SP.userInfo.username!!
        next(MineActivity::class.java).findViewById<android.view.View>(R.id.ll_editpassword).performClick()
        val edit = next(EditPasswordActivity::class.java)
        edit.type(R.id.et_passwordbefore, "nope")
        edit.type(R.id.et_password, "new222")
        edit.type(R.id.et_passwordagain, "new223")
        edit.click(R.id.tv_ok)
        // Mismatched new passwords are refused before the server checks the old one.
        assertEquals("两次密码不一致", toast())
        edit.type(R.id.et_passwordagain, "new222")
        edit.click(R.id.tv_ok)
        // The server refuses the wrong old password, so its message is awaited.
        waitUntil("wrong old password refused") { toast() == "原密码错误" }
        edit.type(R.id.et_passwordbefore, "secret1")
        edit.click(R.id.tv_ok)
        // Success finishes the edit screen and then shows its message.
        waitUntil("changed") { edit.isFinishing }
        assertEquals("修改成功", toast())
        kotlinx.coroutines.runBlocking {
            // Signing in with the new password returns code 1, which shows the change reached the
            // server.
            assertEquals(1, com.nortanix.teleprompter.utils.http().userLogin(phone, "new222").code)
        }
    }
}
