/*
 * Shows a chosen text as a floating teleprompter over other apps, using three overlay windows: the
 * text panel, a small handle shown while the panel is hidden, and a settings panel along the
 * bottom edge. onCreate inflates all three and wires their controls but adds none of them.
 * onStartCommand loads the passed PagerIndex, asks for page 1 of the text list and adds the
 * windows; onDestroy removes whichever windows are attached and cancels every coroutine. The
 * service is also the IController of a key-event broadcast receiver, so hardware keys and the
 * panel buttons reach the same up, down, play and rotate methods. Scrolling and paging run as
 * main-scope coroutines that share mPage, mSpeed, mChoiceData and job through public fields.
 */
package com.nortanix.teleprompter.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.rongi.rotate_layout.layout.RotateLayout
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.IController
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.broadcast.ControllerBroadcastReceiver
import com.nortanix.teleprompter.utils.getStatusBarHeight
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * Delegating CoroutineScope to MainScope() makes each launch here start on the main thread, and
 * the single cancel() in onDestroy stops them all.
 */
class FloatService : Service(), IController, CoroutineScope by MainScope() {
    private lateinit var mWindowManager: WindowManager
    private lateinit var mLayoutParams: WindowManager.LayoutParams
    private lateinit var mView: View
    private lateinit var mConfigView: View
    private lateinit var mHideView: View
    private lateinit var mHideContainer: View
    private lateinit var mHideParams: WindowManager.LayoutParams
    private lateinit var mConfigLayoutParams: WindowManager.LayoutParams
    /**
     * Display size, read once in onCreate; rotate caps the swapped width and height to it.
     */
    private lateinit var mPoint: Point
    private lateinit var rl_rotatelayout: RotateLayout
    private lateinit var rl_settingrotate: RotateLayout
    private lateinit var ll_all: View
    private lateinit var mSpeedText: TextView
    private lateinit var mFontText: TextView
    private lateinit var mAlphaText: TextView
    private lateinit var gestureDetector: GestureDetector
    lateinit var rl_refreshlayout: SmartRefreshLayout
    lateinit var mAdapter: BaseQuickAdapter<PagerIndex, BaseViewHolder>
    lateinit var mChoiceData: PagerIndex
    lateinit var iv_pause: ImageView
    lateinit var tv_move: TextView
    lateinit var mScrollView: NestedScrollView
    lateinit var mTextView: TextView
    /**
     * Read in onCreate and used only when dragging the hide handle.
     */
    private var mStatusBarHeight = 0
    /**
     * Receives "com.nortanix.teleprompter.onKeyEvent" broadcasts; its controller points at this
     * service from onCreate until onDestroy clears it.
     */
    private val myReceiver = ControllerBroadcastReceiver()
    /**
     * Cancelled when another text is picked from the page list.
     */
    var job: Job? = null
    /**
     * Current list page: load-more increments it before requesting, refresh resets it to 1.
     */
    var mPage = 1
    /**
     * Holds the raw sb_speed progress; stays 10 until the bar is moved.
     */
    var mSpeed = 10L

    /**
     * Each entry goes through Color.parseColor when tapped, so every string must be a colour that
     * method accepts or the tap throws.
     */
    private val mTextColorData = arrayListOf(
        "#000000",
        "#ffffff",
        "#0000ff",
        "#00ff00",
        "#00ffff",
        "#ff0000",
        "#ff00ff",
        "#ffff00"
    )

    /**
     * Background choices, applied to ll_all rather than to the whole window.
     */
    private val mBgColorData =
        arrayListOf(
            "#000000",
            "#FFFFFF",
            "#E8DDCB",
            "#CDB380",
            "#036564",
            "#985054",
            "#FF4366",
            "#F8931D"
        )

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mStatusBarHeight = getStatusBarHeight()
        // Registration here is paired with unregisterReceiver in onDestroy.
        registerReceiver(myReceiver, IntentFilter().also {
            it.addAction("com.nortanix.teleprompter.onKeyEvent")
        })
        myReceiver.controller = this
        // With long press enabled, GestureDetector stops reporting scrolls after a long press
        // fires, so a slow drag of the handle would stop moving it.
        gestureDetector = GestureDetector(this, HideGestureDetector()).also {
            it.setIsLongpressEnabled(false)
        }

        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = mWindowManager.defaultDisplay
        mPoint = Point().also {
            display.getSize(it)
        }
        mLayoutParams = WindowManager.LayoutParams()
        mHideParams = WindowManager.LayoutParams()
        mConfigLayoutParams = WindowManager.LayoutParams()
        // TYPE_PHONE is not allowed for overlays from Android O on; TYPE_APPLICATION_OVERLAY
        // replaces it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        mLayoutParams.format = PixelFormat.RGBA_8888
        mLayoutParams.gravity = Gravity.LEFT or Gravity.TOP
        // Not focusable, so key input stays with the app underneath; not touch-modal, so touches
        // outside the window reach the windows behind it.
        mLayoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        // Both other windows copy type, format, gravity and flags from here before the main window
        // gets its own size and position, then set their own sizes.
        mHideParams.copyFrom(mLayoutParams)
        mHideParams.width = AutoSizeUtils.dp2px(this, 60f)
        mHideParams.height = AutoSizeUtils.dp2px(this, 70f)
        mConfigLayoutParams.copyFrom(mLayoutParams)
        mConfigLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        mConfigLayoutParams.height = AutoSizeUtils.dp2px(this, 343.33f)
        // With MATCH_PARENT width, BOTTOM gravity pins the settings panel to the lower edge.
        mConfigLayoutParams.gravity = Gravity.BOTTOM

        mLayoutParams.width = AutoSizeUtils.dp2px(this, 306.67f)
        mLayoutParams.height = AutoSizeUtils.dp2px(this, 210f)
        mLayoutParams.y = AutoSizeUtils.dp2px(this, 20f)
        var metrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(metrics)
        // Centres the panel horizontally, e.g. a 1080 px wide screen and a 920 px panel give x =
        // 80.
        mLayoutParams.x = (metrics.widthPixels - mLayoutParams.width) / 2
        mView = LayoutInflater.from(this).inflate(R.layout.view_float, null).also {
            rl_rotatelayout = it.findViewById(R.id.rl_rotatelayout)
            it.findViewById<View>(R.id.iv_rotate).setOnClickListener {
                rotate()
            }
            it.findViewById<View>(R.id.iv_hide).setOnClickListener {
                // Hiding only changes visibility; all three windows stay attached to the window
                // manager.
                mView.visibility = View.GONE
                mConfigView.visibility = View.GONE
                mHideView.visibility = View.VISIBLE
            }
            it.findViewById<View>(R.id.tv_close).setOnClickListener {
                stopSelf()
            }
            it.findViewById<View>(R.id.tv_up).setOnClickListener {
                this.up()
            }
            it.findViewById<View>(R.id.tv_down).setOnClickListener {
                this.down()
            }
            iv_pause = it.findViewById(R.id.iv_pause)
            iv_pause.setOnClickListener {
                this.play()
            }
            it.findViewById<View>(R.id.iv_config).setOnClickListener {
                if (mConfigView.visibility == View.VISIBLE) {
                    mConfigView.visibility = View.GONE
                } else {
                    mConfigView.visibility = View.VISIBLE
                }
            }
            tv_move = it.findViewById(R.id.tv_move)
            ll_all = it.findViewById(R.id.ll_all)
            // Matches what the alpha bar gives for progress 20, since it maps p to (100 - p) /
            // 100.
            ll_all.alpha = 0.8f
            // tv_move is both the drag handle and the place where countDown shows its 3-2-1
            // digits.
            tv_move.setOnTouchListener(MoveListener())
            it.findViewById<View>(R.id.iv_scale).setOnTouchListener(ScaleListener())
            mScrollView = it.findViewById(R.id.sv_scrollview)
            mTextView = it.findViewById(R.id.tv_text)
        }
        val floatHideView = LayoutInflater.from(this).inflate(R.layout.view_float_hide, null)
        mHideContainer = floatHideView.findViewById(R.id.fl_all)
        mHideView = floatHideView
        // Taps on the handle restore the panel and drags move it vertically, both through
        // HideGestureDetector.
        mHideContainer.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return gestureDetector.onTouchEvent(event!!);
            }
        })

        val floatSettingView = LayoutInflater.from(this).inflate(R.layout.view_float_setting, null)
        rl_settingrotate = floatSettingView.findViewById(R.id.rl_settingrotate)
        mSpeedText = floatSettingView.findViewById(R.id.tv_speed)
        mFontText = floatSettingView.findViewById(R.id.tv_font)
        mAlphaText = floatSettingView.findViewById(R.id.tv_alpha)
        // Load-more advances mPage and requests it; refresh jumps back to page 1.
        floatSettingView.findViewById<SmartRefreshLayout>(R.id.rl_refreshlayout).also {
            it.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    mPage++
                    requestData()
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    requestData(1)
                }

            })
            rl_refreshlayout = it
        }
        floatSettingView.findViewById<RecyclerView>(R.id.rv_textcolor).also {
            val colorAdapter = TextColorAdapter(R.layout.item_float_color, mTextColorData, this)
            it.layoutManager = ColorLayoutManager(it, it.context, RecyclerView.HORIZONTAL, false)
            colorAdapter.addChildClickViewIds(R.id.v_color)
            // A tap on an item's v_color child colours the text with the list entry at that
            // position.
            colorAdapter.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.v_color -> {
                        mTextView.setTextColor(Color.parseColor(adapter.data[position] as String))
                    }
                }
            }
            it.adapter = colorAdapter
        }
        floatSettingView.findViewById<RecyclerView>(R.id.rv_bgcolor).also {
            val colorAdapter = BgColorAdapter(R.layout.item_float_color, mBgColorData, this)
            it.layoutManager = ColorLayoutManager(it, it.context, RecyclerView.HORIZONTAL, false)
            colorAdapter.addChildClickViewIds(R.id.v_color)
            // Same tap handling as the text colours, but it sets ll_all's background.
            colorAdapter.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.v_color -> {
                        ll_all.setBackgroundColor(Color.parseColor(adapter.data[position] as String))
                    }
                }
            }
            it.adapter = colorAdapter
        }
        floatSettingView.findViewById<RecyclerView>(R.id.rv_pagelist).also {
            mAdapter = PageAdapter(R.layout.item_float_page, this)

            mAdapter.addChildClickViewIds(R.id.tv_select)
            mAdapter.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.tv_select -> {
                        // Tapping the already selected text does nothing. Otherwise the running
                        // job is stopped, the countdown label cleared, the pause icon reset, and
                        // the new content shown from the top.
                        if (!view.isSelected) {
                            job?.cancel()
                            tv_move.text = ""
                            iv_pause.isSelected = false
                            mChoiceData = adapter.data[position] as PagerIndex
                            mTextView.text = mChoiceData.content
                            mScrollView.scrollTo(0, 0)
                            // Redraws all rows after mChoiceData changes.
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            it.adapter = mAdapter

        }
        floatSettingView.findViewById<View>(R.id.iv_configclose)
            .setOnClickListener(CloseListener(floatSettingView))
        floatSettingView.findViewById<View>(R.id.tv_controller)
            .setOnClickListener(ControllerListener(floatSettingView))
        floatSettingView.findViewById<AppCompatSeekBar>(R.id.sb_speed).also {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // mSpeed takes the raw progress, so 0 is possible; the label shows the same
                    // number.
                    mSpeed = progress.toLong()
                    mSpeedText.text = mSpeed.toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })
        }
        floatSettingView.findViewById<AppCompatSeekBar>(R.id.sb_font).also {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Size is progress + 12 dp, so progress 0 gives 12 dp and 20 gives 32 dp; the
                    // label shows the progress, not the size.
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (progress + 12).toFloat())
                    mFontText.text = progress.toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })
        }
        floatSettingView.findViewById<AppCompatSeekBar>(R.id.sb_alpha).also {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Inverted scale: progress 0 is fully opaque (1.0), 30 gives 0.7 and 100 makes
                    // the panel invisible.
                    ll_all.alpha = (100 - progress) / 100f
                    mAlphaText.text = progress.toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })
        }
        floatSettingView.findViewById<RadioGroup>(R.id.rg_type).also {
            // Checking rb_2 before the listener is set means this initial selection does not
            // trigger RadioCheckListener.
            it.check(R.id.rb_2)
            it.setOnCheckedChangeListener(RadioCheckListener(floatSettingView))
        }
        mConfigView = floatSettingView
    }

    /**
     * Pages by one visible height of the scroll view; up uses the negative of the same height.
     */
    override fun down() {
        mScrollView.smoothScrollBy(0, mScrollView.height)
    }

    override fun up() {
        mScrollView.smoothScrollBy(0, -mScrollView.height)
    }

    /**
     * Swaps width and height, each capped to the screen, e.g. 920 x 630 on a 1080 x 2200 display
     * becomes 630 x 920. The text then turns between 0 and 270 degrees and the settings panel
     * follows. ScaleListener reads the same angle to decide how horizontal drags resize.
     */
    override fun rotate() {
        var mWidth = mLayoutParams.width
        var mHeight = mLayoutParams.height
        mLayoutParams.width = mHeight.coerceAtMost(mPoint.x)
        mLayoutParams.height = mWidth.coerceAtMost(mPoint.y)
        mWindowManager.updateViewLayout(mView, mLayoutParams)
        rl_rotatelayout.angle = if (rl_rotatelayout.angle == 0) 270 else 0
        rl_settingrotate.angle = rl_rotatelayout.angle
    }

    /**
     * null keeps mPage as it is (load-more has already incremented it); a given page replaces it.
     * The request runs as a main-scope coroutine.
     */
    private fun requestData(page: Int? = null) {
        if (null != page) {
            mPage = page
        }
        launch {
            requestDataTask()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent must carry a PagerIndex under "INTENT_EXTRASDATA". A sticky restart after the
        // process was killed brings no intent and so no text: the service then stops.
        if (intent == null) return START_NOT_STICKY.also { stopSelf() }
        mChoiceData = intent.getParcelableExtra<Parcelable>("INTENT_EXTRASDATA") as PagerIndex
        mTextView.text = mChoiceData.content
        // Each start reloads the list from the first page.
        requestData(1)
        // Below M the overlay permission is granted at install. Without the permission none of the
        // three windows is added, which is why onDestroy checks each parent. A start while they are
        // shown (another text opened) keeps them, as adding them again throws.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) && mView.parent == null) {
            mWindowManager.addView(mView, mLayoutParams)
            mWindowManager.addView(mHideView, mHideParams)
            mWindowManager.addView(mConfigView, mConfigLayoutParams)
        }
        ll_all.requestFocus()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Cleared first so the receiver keeps no reference to the destroyed service.
        myReceiver.controller = null

        unregisterReceiver(myReceiver)
        // A non-null parent means the view is still attached; removing a detached view would
        // throw.
        if (mView.parent != null) {
            mWindowManager.removeViewImmediate(mView)
        }
        if (mHideView.parent != null) {
            mWindowManager.removeViewImmediate(mHideView)
        }
        if (mConfigView.parent != null) {
            mWindowManager.removeViewImmediate(mConfigView)
        }
        // Cancels the main scope, ending playback and list requests still running.
        cancel()
        super.onDestroy()
    }

    /**
     * Each move adds the finger's shift since the last event to the window position. Raw screen
     * coordinates are used because the view itself moves with the window, so view-relative
     * coordinates would drift. All events are consumed.
     */
    private inner class MoveListener : View.OnTouchListener {
        private var x = 0
        private var y = 0

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x = event.rawX.toInt()
                    y = event.rawY.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    val nowX = event.rawX.toInt()
                    val nowY = event.rawY.toInt()
                    val moveX = nowX - x
                    val moveY = nowY - y
                    x = nowX
                    y = nowY
                    mLayoutParams.x = mLayoutParams.x + moveX
                    mLayoutParams.y = mLayoutParams.y + moveY
                    mWindowManager.updateViewLayout(mView, mLayoutParams)
                }
            }
            return true
        }
    }

    /**
     * Upright, dragging right widens the panel. Rotated, width grows as the finger moves left and
     * x shifts by the same amount, so the right edge stays put: moveX = -30 gives width + 30 and x
     * - 30. Height always follows the vertical move.
     */
    private inner class ScaleListener : View.OnTouchListener {
        private var x = 0
        private var y = 0

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x = event.rawX.toInt()
                    y = event.rawY.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    val nowX = event.rawX.toInt()
                    val nowY = event.rawY.toInt()
                    val moveX = nowX - x
                    val moveY = nowY - y
                    x = nowX
                    y = nowY
                    if (rl_rotatelayout.angle == 0) {
                        mLayoutParams.width = mLayoutParams.width + moveX

                    } else {
                        mLayoutParams.width = mLayoutParams.width - moveX
                        mLayoutParams.x = mLayoutParams.x + moveX
                    }
                    mLayoutParams.height = mLayoutParams.height + moveY
                    mWindowManager.updateViewLayout(mView, mLayoutParams)
                }
            }
            return true
        }
    }

    /**
     * Starts playTask in the main scope, passing the service.
     */
    override fun play() {
        launch {
            playTask(this@FloatService)
        }
    }

    /**
     * Restarts with a countdown when at the top or at the end: with a 500 px view over 2000 px of
     * text, scrollY 1500 gives 1500 + 500 >= 2000. flowOn moves only the upstream ticks to
     * Dispatchers.Default, so the label updates on the main thread and tick 0 clears it. The
     * scroll states are then produced on Default and conflated, so a slow handleScroll sees only
     * the newest state. The call returns only after that flow ends or fails.
     */
    suspend fun countDown() {
        // At the top or at the end of the text: restart from the top with a 3-2-1 countdown
        if (mScrollView.scrollY == 0
            || mScrollView.scrollY + mScrollView.height >= mTextView.measuredHeight
        ) {
            mScrollView.scrollTo(0, 0)
            tv_move.text = "3"
            flowOf(2, 1, 0).onEach { countDownTick(it) }.flowOn(Dispatchers.Default).onEach {
                Log.e("countdown", it.toString())
                if (it > 0) {
                    tv_move.text = it.toString()
                } else {
                    tv_move.text = ""
                }
            }.catch { printFlowError(it) }.collect()
        }
        flow<Int> { scrollStates(this@FloatService) }.flowOn(Dispatchers.Default).conflate()
            .onEach { handleScroll(it) }.catch { printCollectError(it) }.collect()
    }

    /**
     * Handles touches on the hide handle: a single tap shows the panel again and hides the handle,
     * and a drag moves the handle up or down.
     */
    private inner class HideGestureDetector : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            mView.visibility = View.VISIBLE
            mHideView.visibility = View.GONE
            return super.onSingleTapUp(e)
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // e1.y is the grab offset inside the handle, so the point first touched stays under
            // the finger. rawY counts from the screen top, so the status bar height is subtracted.
            mHideParams.y = (e2.rawY - e1.y - mStatusBarHeight).toInt()
            mWindowManager.updateViewLayout(mHideView, mHideParams)
            Log.i("FloatService", "e1.y:" + e1.y + ", e2.rawY:" + e2.rawY)
            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }
}
