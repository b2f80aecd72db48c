/*
 * Drives the floating prompter service through its overlay windows under Robolectric.
 * startPrompter signs in with texts added on the server, taps the newest one in the main list and
 * builds FloatService from the intent that tap started. Views are found across every window the
 * service added to the window manager. frames steps the main looper and the scroll view so scroll
 * animations advance without drawing. The tests cover moving, resizing and hiding the windows, the
 * panel and its page list, countdown playback, paging, rotation, settings, switching texts, a
 * restart without an intent, and remote keys forwarded by KeyAccessibilityService.
 */
package com.nortanix.teleprompter

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.*
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.github.rongi.rotate_layout.layout.RotateLayout
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.service.*
import com.nortanix.teleprompter.ui.MainActivity
import com.nortanix.teleprompter.utils.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatServiceTest {
    /**
     * Three hundred lines make the text taller than its window, so scrolling and paging have room
     * to move.
     */
    private val speech = (1..300).joinToString("\n") { "第${it}行" }
    private lateinit var service: ServiceController<FloatService>
    private lateinit var s: FloatService
    private lateinit var windows: List<View>
    private lateinit var list: RecyclerView
    // Robolectric never draws, so the scroll animation that drawing drives is stepped here
    private fun frames() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); s.mScrollView.computeScroll() }
    /**
     * An id is looked up in the first window that contains it, so ids must not repeat across
     * windows.
     */
    private fun <T : View> find(id: Int) = windows.first { it.findViewById<View>(id) != null }.findViewById<T>(id)
    private fun click(id: Int) = find<View>(id).performClick().also { frames() }
    private val scrollY get() = s.mScrollView.scrollY
    private val moveText get() = s.tv_move.text.toString()

    /** Taps the newest text in the main list, overlays allowed; the service starts from the app's intent. */
    private fun startPrompter(more: Int = 0) {
        // Granting overlay permission lets the service add its windows.
        ShadowSettings.setCanDrawOverlays(true)
        val main = TestApp.startSignedIn {
            // Texts are added oldest first; the newest is listed first, so child 0 is the speech
            // and child 1 is the older text. With more = 10 there are 12 texts, which the page
            // list loads as 10 and then 12.
            runBlocking { (1..more).forEach { http().pagerAdd("稿$it", "$it", 1, null) }; http().pagerAdd("旧稿", "旧的内容", 1, null); http().pagerAdd("讲稿", speech, 1, null) }
        }
        list = main.findViewById(R.id.rv_list)
        waitUntil("list") { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // The service is built from the intent the list tap started, and started with flags 0 and
        // startId 1.
        service = Robolectric.buildService(FloatService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        s = service.create().startCommand(0, 1).get()
        // Every view the service added to the window manager is one window root searched by find.
        windows = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Context.WINDOW_SERVICE)).views
        frames()
        assertEquals(speech, s.mTextView.text.toString())
    }

    /**
     * A press at (100, 100), a move by dx and dy, and a release, at 0, 10 and 20 ms.
     */
    private fun View.drag(dx: Float, dy: Float) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100f + dx, 100f + dy, 0))
    }

    @Test
    fun windowMovesResizesHidesAndPanelPagesAndCloses() {
        startPrompter(more = 10)
        val params = find<View>(R.id.ll_all).rootView.layoutParams as WindowManager.LayoutParams
        val before = listOf(params.x, params.y, params.width, params.height)
        find<View>(R.id.tv_move).drag(10f, 20f)
        find<View>(R.id.iv_scale).drag(30f, 40f)
        // Each drag adds its offsets: tv_move shifts x and y by 10 and 20, and iv_scale grows
        // width and height by 30 and 40.
        assertEquals(listOf(before[0] + 10, before[1] + 20, before[2] + 30, before[3] + 40), listOf(params.x, params.y, params.width, params.height))

        // The three window roots are the text window, the handle shown while hidden, and the
        // panel.
        val (text, handle, panel) = listOf(R.id.ll_all, R.id.fl_all, R.id.rv_pagelist).map { find<View>(it).rootView }
        click(R.id.iv_config)
        assertEquals(View.VISIBLE, panel.visibility)
        click(R.id.iv_hide)
        // Hiding leaves only the handle visible; a tap on the handle with no movement brings the
        // text window back.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(text, handle, panel).map { it.visibility })
        find<View>(R.id.fl_all).drag(0f, 0f)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(text, handle).map { it.visibility })

        click(R.id.iv_config)
        click(R.id.rb_1)
        val pages = find<RecyclerView>(R.id.rv_pagelist).adapter!!
        val refresh = s.rl_refreshlayout
        waitUntil("page 1") { pages.itemCount == 10 }
        refresh.autoLoadMore()
        waitUntil("page 2") { pages.itemCount == 12 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        refresh.autoRefresh()
        // Refreshing reloads only page 1, so the count drops from 12 back to 10.
        waitUntil("refreshed") { pages.itemCount == 10 }
        click(R.id.tv_controller)
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        click(R.id.iv_configclose)
        assertEquals(View.GONE, panel.visibility)
        service.destroy()
    }

    @Test
    fun prompterPlaysPagesRotatesAndIsSetUp() {
        startPrompter()
        click(R.id.iv_pause)
        // Play starts a countdown of 3, 2 and 1, then clears the label and starts scrolling.
        assertEquals("3", moveText)
        for (n in listOf("2", "1", "")) waitUntil("countdown $n") { moveText == n }
        waitUntil("scrolling") { scrollY > 0 }
        click(R.id.iv_pause)
        val y = scrollY
        TestApp.settle()
        // While paused, letting time pass doesn't move the text.
        assertEquals(y, scrollY)
        assertFalse(s.iv_pause.isSelected)
        click(R.id.tv_down)
        // Down scrolls by exactly one view height, and up returns by the same amount.
        assertEquals(y + s.mScrollView.height, scrollY)
        click(R.id.tv_up)
        assertEquals(y, scrollY)

        val params = find<View>(R.id.rl_rotatelayout).layoutParams as WindowManager.LayoutParams
        // Rotation swaps the window's width and height and turns the layout to 270 degrees.
        val size = listOf(params.height, params.width, 270)
        click(R.id.iv_rotate)
        assertEquals(size, listOf(params.width, params.height, find<RotateLayout>(R.id.rl_rotatelayout).angle))

        click(R.id.iv_config)
        find<SeekBar>(R.id.sb_speed).progress = 20
        find<SeekBar>(R.id.sb_font).progress = 20
        find<SeekBar>(R.id.sb_alpha).progress = 50
        // Speed progress 20 should give mSpeed 20, font progress 20 a size of 32 scaled by
        // density, and alpha progress 50 an alpha of 0.5.
        assertEquals(20L, s.mSpeed)
        assertEquals(32 * s.resources.displayMetrics.density, s.mTextView.textSize)
        assertEquals(0.5f, find<View>(R.id.ll_all).alpha)
        // The third text color swatch is expected to paint the text blue.
        find<RecyclerView>(R.id.rv_textcolor).getChildAt(2).findViewById<View>(R.id.v_color).performClick()
        assertEquals(Color.BLUE, s.mTextView.currentTextColor)

        click(R.id.rb_1)
        find<RecyclerView>(R.id.rv_pagelist).getChildAt(1).findViewById<View>(R.id.tv_select).performClick()
        // Choosing the second page row loads that text and scrolls back to the top.
        assertEquals("旧的内容", s.mTextView.text.toString())
        assertEquals(0, scrollY)

        val ours = listOf(R.id.ll_all, R.id.fl_all, R.id.rv_pagelist).map { find<View>(it).rootView }
        click(R.id.tv_close)
        // Close makes the service stop itself, and destroying it removes all three windows.
        assertTrue(shadowOf(s).isStoppedBySelf)
        service.destroy()
        assertTrue(ours.none { it.isAttachedToWindow })
    }

    @Test
    fun anotherTextWhileRunningAndARestartWithoutIntent() {
        startPrompter()
        list.getChildAt(1).performClick()
        // A second tap's intent, delivered with startId 2, replaces the text in the running
        // service.
        s.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService, 0, 2)
        assertEquals("旧的内容", s.mTextView.text.toString())
        service.destroy()
        val restarted = Robolectric.buildService(FloatService::class.java).create().get()
        // A start with a null intent makes the service stop itself.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun remoteKeysReachThePrompterThroughTheAccessibilityService() {
        startPrompter()
        val keys = Robolectric.buildService(KeyAccessibilityService::class.java).create().get()
        // onKeyEvent is protected in AccessibilityService, so it is called through reflection.
        val onKey = KeyAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun key(code: Int, action: Int = KeyEvent.ACTION_UP) = onKey.invoke(keys, KeyEvent(action, code)).also { frames() }
        val rotate = find<RotateLayout>(R.id.rl_rotatelayout)
        // A key-down does nothing; the prompter acts on key-up, where Y rotates, R1 pages down, L1
        // pages up and A starts the countdown.
        key(KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.ACTION_DOWN)
        assertEquals(0, rotate.angle)
        key(KeyEvent.KEYCODE_BUTTON_Y)
        assertEquals(270, rotate.angle)
        key(KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals(s.mScrollView.height, scrollY)
        key(KeyEvent.KEYCODE_BUTTON_L1)
        assertEquals(0, scrollY)
        key(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals("3", moveText)
        service.destroy()
    }
}
