/*
 * Robolectric tests of the account side: the expiry warning, the personal centre, activation-code
 * renewal, paid orders through Alipay and WeChat, feedback and the about pages. Each test signs in
 * a new account through TestApp, optionally without renewal so that it starts expired. It then
 * clicks through the real activities and checks both the screens and what the server recorded
 * (orders, codes, feedback). dialog() reaches the latest AlertDialog, and edit() finds the text
 * field in a dialog without knowing its layout.
 */
package com.nortanix.teleprompter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alipay.sdk.app.PayTask
import com.nortanix.teleprompter.TestApp.next
import com.nortanix.teleprompter.TestApp.server
import com.nortanix.teleprompter.TestApp.toast
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.dialog.WarningDialog
import com.nortanix.teleprompter.ui.*
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MembershipTest {

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The most recently shown dialog; callers use it right after the click that opens it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Depth-first search for the first EditText in a view tree; null when there is none.
     */
    private fun View.edit(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).edit() } }

    /** Signed in, from the main screen to the personal centre, once it has loaded the user. */
    private fun mine(renew: Boolean = true): MineActivity {
        // With renew false the account is never renewed, which the renewal test needs so that it
        // starts expired.
        TestApp.startSignedIn(renew).click(R.id.iv_mine)
        // The username stays empty until the user request answers.
        return next(MineActivity::class.java).also { m -> waitUntil("user") { m.text(R.id.tv_username).isNotEmpty() } }
    }

    @Test
    fun expiredAccountSeesWarningOnceAndBuysCode() {
        val main = TestApp.startSignedIn(renew = false)
        waitUntil("warning") { main.supportFragmentManager.fragments.any { it is WarningDialog } }
        // Calling onResume again checks that the warning is not stacked: single() below fails if a
        // second dialog was added.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onResume")
        TestApp.settle()
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<WarningDialog>().single()
        assertFalse(dialog.isCancelable)
        dialog.requireView().findViewById<TextView>(R.id.tv_getcode).performClick()
        val buy = next(GetCodeActivity::class.java)
        assertEquals(GetCodeActivity.WHICH_BUY, buy.mWhich)
        // The buy screen gets the username as its extra, and the warning stays showing underneath
        // it.
        assertEquals(SP.userInfo.username, buy.mExData)
        assertTrue(dialog.dialog!!.isShowing)
    }

    @Test
    fun personalCentreShowsUserAndLogsOutAfterConfirming() {
        val mine = mine()
        // Accounts come from TestApp.newPhone, so every username starts with 1380000.
        assertTrue(mine.text(R.id.tv_username).startsWith("1380000"))
        assertTrue(mine.text(R.id.tv_time).matches(Regex("VIP：\\d{4}-\\d\\d-\\d\\d .+")))
        mine.click(R.id.ll_logout)
        // Cancelling keeps the token. Only the positive button logs out, emptying the token and
        // opening the login screen.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestApp.settle()
        assertTrue(SP.user.token!!.isNotEmpty())
        mine.click(R.id.ll_logout)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("logged out") { SP.user.token == "" }
        next(LoginActivity::class.java)
    }

    @Test
    fun activationCodeRenewsOnceOnly() {
        val mine = mine(renew = false)
        assertEquals(true, SP.userInfo.is_expired)
        // The first code the server offers. The first renewal spends it, so the second attempt is
        // answered 激活码无效 and the server no longer lists the code.
        val code = server.activationCodes().first()
        fun renew(answer: String) {
            mine.click(R.id.ll_renewcodebycode)
            dialog().window!!.decorView.edit()!!.setText(code)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil(answer) { toast() == answer }
        }
        renew("续费成功")
        waitUntil("not expired") { SP.userInfo.is_expired == false }
        renew("激活码无效")
        assertFalse(code in server.activationCodes())
    }

    @Test
    fun orderReachesServerAndPaymentResultDecides() {
        val mine = mine()
        mine.click(R.id.ll_renewcode)
        val pay = next(GetCodeActivity::class.java)
        // The preselected product costs 66; choosing rb_2 shows 9.
        assertEquals("总计：¥66", pay.text(R.id.tv_money))
        pay.click(R.id.rb_2)
        assertEquals("总计：¥9", pay.text(R.id.tv_money))
        // PayTask answers 6001 by default, so this attempt fails. The order is still sent with
        // these fields, and the screen stays open.
        pay.click(R.id.tv_pay)
        waitUntil("unpaid") { toast() == "支付失败" }
        assertEquals(mapOf("product" to "2", "order_type" to "2", "pay_type" to "alipay", "mobile" to SP.userInfo.username,
            "account" to SP.userInfo.username), server.orders().single())
        assertFalse(pay.isFinishing)
        // With 9000 the next payment succeeds. The finally block restores 6001 so that later calls
        // are unpaid again.
        PayTask.setResultForTest("9000")
        try {
            pay.click(R.id.tv_pay)
            waitUntil("paid") { pay.isFinishing }
            assertEquals("支付成功", toast())
        } finally {
            PayTask.setResultForTest("6001")
        }

        mine.click(R.id.ll_renewcode)
        val wx = next(GetCodeActivity::class.java)
        wx.click(R.id.rb_pay_1)
        assertFalse(wx.findViewById<android.widget.RadioButton>(R.id.rb_pay_2).isChecked)
        // With no WeChat client installed the app shows a toast, but the order still reaches the
        // server with pay_type wechat.
        wx.click(R.id.tv_pay)
        waitUntil("wechat order") { toast() == "请先安装微信客户端" }
        assertEquals("wechat", server.orders().last()["pay_type"])
        val content = "weixin://sendresp"
        // The intent carries a PayResp with errCode 0 plus the _mmessage extras.
        // WXPayEntryActivity is expected to finish at once and the waiting pay screen to close
        // with the success toast.
        val intent = Intent().putExtras(Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"))
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get()
        assertTrue(entry.isFinishing)
        waitUntil("wechat paid") { wx.isFinishing }
        assertEquals("支付成功", toast())
    }

    @Test
    fun feedbackIsSentOnlyWithText() {
        mine().click(R.id.ll_contactus)
        val contact = next(ContactUsActivity::class.java)
        // Sending with an empty box only shows a toast. With text, the screen closes and the
        // server holds exactly that one message.
        contact.click(R.id.titlebar_right)
        assertEquals("请输入反馈内容", toast())
        contact.findViewById<EditText>(R.id.et_content).setText("字再大一点")
        contact.click(R.id.titlebar_right)
        waitUntil("sent") { contact.isFinishing }
        assertEquals("感谢您的反馈", toast())
        assertEquals(listOf("字再大一点"), server.feedback())
    }

    @Test
    fun aboutShowsVersionAndTheWebPagesOpen() {
        val mine = mine()
        mine.click(R.id.ll_aboutus)
        val about = next(AboutUsActivity::class.java)
        assertEquals("1.0.0", about.text(R.id.tv_version))
        about.click(R.id.ll_private)
        assertEquals("https://app.example/public/privacy.html",
            next(H5Activity::class.java).intent.getStringExtra("INTENT_EXTRASDATA"))
        // These rows belong to the personal centre, not the about screen; each opens an H5Activity
        // showing its title.
        listOf(R.id.ll_help to "使用教程", R.id.ll_partner to "商务合作").forEach { (row, title) ->
            mine.click(row)
            assertEquals(title, next(H5Activity::class.java).findViewById<TextView>(R.id.titlebar_title).text)
        }
    }
}
