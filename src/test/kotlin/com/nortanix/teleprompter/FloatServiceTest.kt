package com.nortanix.teleprompter

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.rongi.rotate_layout.layout.RotateLayout
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.bean.isFirst
import com.nortanix.teleprompter.service.FloatService
import com.nortanix.teleprompter.service.KeyAccessibilityService
import com.nortanix.teleprompter.ui.MainActivity
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.http
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    private val speech = (1..300).joinToString("\n") { "第${it}行" }
    private lateinit var s: FloatService
    private lateinit var service: org.robolectric.android.controller.ServiceController<FloatService>
    private lateinit var windows: List<View>
    /** Half a second of frames; Robolectric never draws, so the scroll animation that drawing drives is stepped here. */
    private fun frames() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); s.mScrollView.computeScroll() }
    private fun click(id: Int) = windows.first { it.findViewById<View>(id) != null }.findViewById<View>(id).performClick().also { frames() }
    private val scrollY get() = s.mScrollView.scrollY

    /** Taps the newest text in the main list, overlay allowed; the service starts from the intent the app sent. */
    private fun startPrompter() {
        TestApp.serve()
        TestApp.newAccount()
        runBlocking { http().pagerAdd("旧稿", "旧的内容", 1, null); http().pagerAdd("讲稿", speech, 1, null) }
        SP.sp.encode(isFirst, false)
        ShadowSettings.setCanDrawOverlays(true)
        TestApp.launch()
        val list = TestApp.next(MainActivity::class.java).findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("list") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        service = Robolectric.buildService(FloatService::class.java, intent)
        s = service.create().startCommand(0, 1).get()
        windows = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Context.WINDOW_SERVICE)).views
        frames()
        assertEquals(speech, s.mTextView.text.toString())
    }

    @Test
    fun prompterPlaysPagesRotatesAndIsSetUp() {
        startPrompter()
        click(R.id.iv_pause)
        assertTrue(s.iv_pause.isSelected)
        assertEquals("3", s.tv_move.text.toString())
        for (n in listOf("2", "1", "")) waitUntil("countdown $n") { s.tv_move.text.toString() == n }
        waitUntil("scrolling") { scrollY > 0 }
        click(R.id.iv_pause)
        val y = scrollY
        TestApp.settle()
        assertEquals(y, scrollY)
        assertFalse(s.iv_pause.isSelected)
        val h = s.mScrollView.height
        click(R.id.tv_down)
        assertEquals(y + h, scrollY)
        click(R.id.tv_up)
        assertEquals(y, scrollY)

        val params = windows[0].layoutParams as WindowManager.LayoutParams
        val (w0, h0) = params.width to params.height
        click(R.id.iv_rotate)
        assertEquals(listOf(h0, w0, 270), listOf(params.width, params.height, windows[0].findViewById<RotateLayout>(R.id.rl_rotatelayout).angle))

        click(R.id.iv_config)
        val config = windows[2]
        config.findViewById<SeekBar>(R.id.sb_speed).progress = 20
        config.findViewById<SeekBar>(R.id.sb_font).progress = 20
        config.findViewById<SeekBar>(R.id.sb_alpha).progress = 50
        assertEquals(20L, s.mSpeed)
        assertEquals(32 * s.resources.displayMetrics.density, s.mTextView.textSize)
        assertEquals(0.5f, windows[0].findViewById<View>(R.id.ll_all).alpha)
        config.findViewById<RecyclerView>(R.id.rv_textcolor).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.v_color).performClick()
        assertEquals(Color.BLUE, s.mTextView.currentTextColor)

        click(R.id.rb_1)
        val pages = config.findViewById<RecyclerView>(R.id.rv_pagelist)
        assertEquals("当前", pages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_select).text)
        pages.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tv_select).performClick()
        assertEquals("旧的内容", s.mTextView.text.toString())
        assertEquals(0, scrollY)

        click(R.id.tv_close)
        assertTrue(shadowOf(s).isStoppedBySelf)
        service.destroy()
        assertTrue(windows.none { it.isAttachedToWindow })
    }
}
