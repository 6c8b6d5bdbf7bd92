/*
 * Hosts a paged book reader: it turns touches into page turns, paragraph long-press comments, link
 * taps and a centre-tap callback, and it overlays child views such as ads or paragraph comments
 * onto pages. A PageFactory draws pages into the bitmap exposed by the current PageAnimation. The
 * animation paints in onDraw and advances in computeScroll, and it asks back through
 * mPageAnimListener whether a neighbouring page exists, which moves the factory. The factory
 * should be set and a size change accepted (isPrepare) before setPageMode creates the animation,
 * because drawing calls do nothing before the first accepted size. onInterceptTouchEvent takes
 * drags away from child views, and onTouchEvent sorts each gesture into a tap, a drag or a long
 * press.
 */
package com.dalmeria.readerlib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dalmeria.readerlib.anim.CoverPageAnim
import com.dalmeria.readerlib.anim.HorizonPageAnim
import com.dalmeria.readerlib.anim.NonePageAnim
import com.dalmeria.readerlib.anim.PageAnimation
import com.dalmeria.readerlib.anim.PageAnimation.Direction
import com.dalmeria.readerlib.anim.PageAnimation.OnPageChangeListener
import com.dalmeria.readerlib.anim.ScrollPageAnim
import com.dalmeria.readerlib.anim.SimulationPageAnim
import com.dalmeria.readerlib.anim.SimulationPageAnimExp
import com.dalmeria.readerlib.anim.SlidePageAnim
import com.dalmeria.readerlib.listener.IParagraphDelegate
import com.dalmeria.readerlib.listener.ReaderAdListener
import com.dalmeria.readerlib.listener.TouchListener
import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.model.LinkableData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ParagraphCommonData
import com.dalmeria.readerlib.model.SelectedMode
import com.dalmeria.readerlib.model.ViewData
import com.dalmeria.readerlib.page.PageFactory
import com.dalmeria.readerlib.page.PageMode
import com.dalmeria.readerlib.paragraph.CheckForLongPress
import com.dalmeria.readerlib.util.Utils

class ReaderView : FrameLayout {
    val TAG = ReaderView::class.java.simpleName

    private var mViewWidth = 0 // 视图宽
    private var mViewHeight = 0 // 视图高

    /**
     * 背景颜色
     */
    private var mBgColor = -0x313d64

    /**
     * 翻页模式
     */
    private var mPageMode = PageMode.SIMULATION

    /**
     * Receives every gesture callback. On ACTION_DOWN its onTouch result decides whether the rest
     * of the gesture is handled. Its onInterceptTurnPage can block any page turn.
     */
    private var mTouchListener: TouchListener? = null

    /**
     * 锁定时，快速点击不响应
     */
    private var mLock: Boolean = false

    /**
     * Down position of the current gesture, compared against later moves to pick the turn
     * direction and the slop.
     */
    private var mStartX = 0
    private var mStartY = 0

    /**
     * 是否发生了滑动
     */
    var isMove: Boolean = false
        private set

    /**
     * 是否准备好
     */
    var isPrepare: Boolean = false
        private set

    /**
     * True from an accepted ACTION_DOWN until UP or CANCEL. It is also cleared when the down is
     * rejected.
     */
    var isTouching = false
        private set

    /**
     * Centre tap zone. It is nulled on each size change and rebuilt lazily in the ACTION_UP
     * branch.
     */
    private var mCenterRect: RectF? = null
    private var mReaderAdListener: ReaderAdListener? = null

    /**
     * True once a long press opened the paragraph delegate. While it is set, moves and the release
     * are kept from the page animation, so the page does not turn under the popup.
     */
    private var mHasPerformedLongPress: Boolean = false // 是否已执行长按事件
    /**
     * 段落评论代理对象
     */
    var paragraphDelegate: IParagraphDelegate? = null

    /**
     * @return true 表示正在执行动画
     */
    val isRunning: Boolean
        get() {
            if (mPageAnim == null) {
                return false
            } else {
                return mPageAnim?.isRunning ?: false
            }
        }

    /**
     * False when no factory is attached. It gates whether a fired long press counts as performed.
     */
    val isParagraphCommentEnable: Boolean
        get() = mPageFactory?.isParagraphCommentEnable() ?: false

    /**
     * A value of 1, set by setIsSlideClick(true), turns off drag interception over child views.
     * Any other value allows it.
     */
    private var mSlideClickStatus: Int = 0

    /**
     * Lazy, so the ViewConfiguration lookup runs on first use, inside checkPointInView, rather
     * than at construction.
     */
    private val mTouchSlopDelegate = lazy {
        val vc = ViewConfiguration.get(context)
        vc.scaledTouchSlop.toFloat()
    }

    private val mTouchSlop : Float
    get() = mTouchSlopDelegate.value


    /**
     * Offscreen target set by drawView. dispatchDraw renders the child views into it once.
     */
    private var mBitmap: Bitmap? = null

    /**
     * One-shot flag. drawView sets it, and dispatchDraw clears it after the offscreen child pass.
     */
    private var needDrawBitmap: Boolean = false


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * A FrameLayout skips onDraw unless setWillNotDraw(false) is called, and the page content is
     * painted only in onDraw. The view is also backed by a hardware layer.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }


    private var mPageAnim: PageAnimation? = null
    private var mPageFactory: PageFactory? = null

    /**
     * The result of TouchListener.onTouch at the last down. When it is false, every event until
     * the next down is consumed without effect.
     */
    private var canTouch = true


    fun abortAnimation() {
        mPageAnim?.abortAnim()
    }

    /**
     * The framework calls this while drawing, which lets the active animation step its scroller
     * frame by frame.
     */
    override fun computeScroll() {
        mPageAnim?.scrollAnim()
        super.computeScroll()
    }

    /**
     * Drops both the animation and the factory. A reused view needs setBookFactory and setPageMode
     * again before pages show.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mPageAnim?.abortAnim()
        mPageAnim?.clear()
        mPageFactory = null
        mPageAnim = null
    }

    /**
     * The background fill comes first, so the animation's page bitmaps are drawn over it.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(mBgColor)
        mPageAnim?.draw(canvas)
    }

    /**
     * Decided on each ACTION_DOWN from mSlideClickStatus and read on the following moves.
     */
    private var mShouldInterceptTouchEvent = true

    /**
     * A drag that starts on a child view is taken over once it passes the touch slop. Before this
     * method returns true, it feeds onTouchEvent a made-up ACTION_DOWN at the recorded down point,
     * so the gesture state is built as if this view had received the real down.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                mInterceptDownX = ev.x
                mInterceptDownY = ev.y
                mShouldInterceptTouchEvent = mSlideClickStatus != 1
            }

            MotionEvent.ACTION_MOVE -> if (mShouldInterceptTouchEvent) {
                val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
                val x = Math.abs(ev.x - mInterceptDownX)
                val y = Math.abs(ev.y - mInterceptDownY)
                if (x > mTouchSlop || y > mTouchSlop) {
                    // The synthetic down reuses the original down time for both time stamps and
                    // carries no meta state. It is recycled right after use because
                    // MotionEvent.obtain draws from a pool.
                    val me = MotionEvent.obtain(ev.downTime, ev.downTime, MotionEvent.ACTION_DOWN, mInterceptDownX, mInterceptDownY, 0)
                    onTouchEvent(me)
                    me.recycle()
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * UP and CANCEL clear the touch flag and the pending long press here, before dispatch, so this
     * also happens when a child view consumes the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val action = ev?.getAction()
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isTouching = false
            removeLongPressCallback()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        val x = event.x.toInt()
        val y = event.y.toInt()

        // A blocked gesture still reports its release, with false as the third argument, so the
        // listener can tell it apart from a handled release.
        if (event.action == MotionEvent.ACTION_UP && !canTouch) {
            mTouchListener?.onEventUp(x, y, false, event)
        }
        if (!canTouch && event.getAction() != MotionEvent.ACTION_DOWN) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mStartX = x
                mStartY = y
                isMove = false
                isTouching = true
                mTouchListener?.onEventDown(x, y, event)

                canTouch = mTouchListener?.onTouch(x, y) ?: true


                // A down whose y is below 100 px is refused with false. Per the standard dispatch
                // rules, the rest of that gesture then does not reach this view.
                if (y < 100) {
                    isTouching = false
                    return false
                }
                if (mLock && Utils.isFastClick(400)) {
                    isTouching = false
                    return false
                }
                // A down while the paragraph popup is visible only dismisses the popup. It does
                // not start a page turn or a long-press check.
                if (paragraphDelegate?.isShowing() == true) {
                    paragraphDelegate?.dismiss()
                    isTouching = false
                    return false
                }
                checkForLongClick(x.toFloat(), y.toFloat())
                mPageAnim?.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val vc = ViewConfiguration.get(context)
                val slop = vc.scaledTouchSlop
                // The direction is re-picked on every move while no animation runs. For example,
                // with a down at x=500, a move at 515 gives PRE (a difference of 15, over 10), and
                // a move at 505 or 480 gives NEXT.
                if (mPageAnim != null && !mPageAnim!!.isRunning) {
                    if (x - mStartX > 10) {
                        mPageAnim!!.setDirection(Direction.PRE)
                    } else {
                        mPageAnim!!.setDirection(Direction.NEXT)
                    }
                }

                //判断是否大于最小滑动值。
                if (!isMove) {
                    isMove = Math.abs(mStartX - event.x) > slop || Math.abs(mStartY - event.y) > slop
                }

                //如果滑动了，则进行翻页。
                if (isMove) {
                    mTouchListener?.onEventMove(event)
                }
               // Before the slop is exceeded, moves never reach the animation, so small jitters do
               // not start a turn.
               if (isMove && !mHasPerformedLongPress) {
                    mPageAnim?.onTouchEvent(event)
                }

                // 检测手指是否在视图内
                if (!checkPointInView(x.toFloat(), y.toFloat(), mTouchSlop)) {
                    removeLongPressCallback()
                }
            }
            MotionEvent.ACTION_UP -> {
                isTouching = false
                mTouchListener?.onEventUp(x, y, true, event)
                removeLongPressCallback()
                // A plain tap is checked in this order: linked text first, then the centre zone. A
                // tap on neither falls through to the animation below as an ACTION_UP, along with
                // any drag release.
                if (!isMove && !mHasPerformedLongPress) {  //没有发生滑动的弹起
                    //判断是否点击了文字
                    val data = hasClickMarkText(x.toFloat(), y.toFloat())
                    if (data != null) {
                        mTouchListener?.onMarker(data)
                        return true
                    }
                    // This is built from the size at the first tap after each size change.
                    // Width 1080 gives x from 360 to 720 over the full height.
                    if (mCenterRect == null) {
                        mCenterRect = RectF((mViewWidth / 3).toFloat(), 0f, (mViewWidth * 2 / 3).toFloat(), mViewHeight.toFloat())
                    }
                    if (mCenterRect?.contains(x.toFloat(), y.toFloat()) == true) {
                        mTouchListener?.center()
                        return true
                    }
                }
                if (!mHasPerformedLongPress) {
                    mPageAnim?.onTouchEvent(event)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                removeLongPressCallback()
            }
        }
        return true
    }

    /**
     * Works in local coordinates, since right - left is the width. For example, with width 1080
     * and slop 8, x is accepted from -8 up to, but not including, 1088.
     */
    private fun checkPointInView(x: Float, y: Float, slop: Float): Boolean {
        return x >= -slop && y >= -slop && x < right - left + slop && y < bottom - top + slop
    }

    /**
     * Down point seen by onInterceptTouchEvent, which is kept separate from mStartX and mStartY
     * and used to measure the drag before interception.
     */
    private var mInterceptDownX: Float = 0f
    private var mInterceptDownY: Float = 0f


    /**
     * The bitmap the factory draws the page into. It is null when there is no animation.
     */
    private val nextBitmap: Bitmap?
        get() {
            return mPageAnim?.getNextBitmap()
        }

    /**
     * Bridge the animation uses to ask for neighbouring pages. A turn blocked by
     * onInterceptTurnPage reports no page. Otherwise hasNextPage or hasPrevPage actually moves the
     * factory.
     */
    private val mPageAnimListener = object : OnPageChangeListener {
        override fun hasNext(): Boolean {

            return if (mTouchListener?.onInterceptTurnPage(Direction.NEXT)==true) {
                false
            } else hasNextPage()

        }

        override fun hasPrev(): Boolean {
            return if (mTouchListener?.onInterceptTurnPage(Direction.PRE)==true) {
                false
            } else hasPrevPage()

        }

        override fun pageCancel() {
            this@ReaderView.pageCancel()
        }
    }

    /**
     * 手动下一页
     */
    fun autoNextPage(): Boolean {
        if (mTouchListener?.onInterceptTurnPage(Direction.NEXT) == true) {
            return true
        }
        if (mPageAnim is ScrollPageAnim) {
            return false
        } else {
            (mPageAnim as HorizonPageAnim).setCancel(false)
            startPageAnim(Direction.NEXT)
        }
        return true
    }

    /**
     * 手动上一页
     */
    fun autoPrevPage(): Boolean {
        if (mTouchListener?.onInterceptTurnPage(Direction.PRE) == true) {
            return true
        }

        if (mPageAnim is ScrollPageAnim) {
            return false
        } else {
            (mPageAnim as HorizonPageAnim).setCancel(false)
            startPageAnim(Direction.PRE)
        }
        return true
    }

    /**
     * 翻页
     */
    private fun startPageAnim(direction: Direction) {
        if (mTouchListener == null) return
        // Any running turn is stopped first, so its state does not mix with the new start and
        // touch points.
        abortAnimation()
        //判断是否下一页、上一页是否有数据
        if (direction == Direction.NEXT) {
            mPageAnim!!.setStartPoint(mViewWidth.toFloat(), mViewHeight.toFloat())
            //设置触摸点
            mPageAnim!!.setTouchPoint(mViewWidth.toFloat(), mViewHeight.toFloat())
            val hasNext = hasNextPage()
            mPageAnim!!.setDirection(direction)
            if (!hasNext) {
                return
            }
        } else {
            mPageAnim!!.setStartPoint(0f, mViewHeight.toFloat())
            mPageAnim!!.setTouchPoint(0f, mViewHeight.toFloat())
            mPageAnim!!.setDirection(direction)
            if (!hasPrevPage()) {
                return
            }
        }
        mPageAnim!!.startAnim()
        this@ReaderView.postInvalidate()
    }

    /**
     * Called when a turn is abandoned. After notifying the listener and the factory, it rebuilds
     * the child overlays for the page the factory now shows. Each cached view whose tag matches a
     * ViewData line of that page is re-attached. With no cached views, or a page without images,
     * all children are removed.
     */
    private fun pageCancel() {
        mTouchListener?.cancel()
        mPageFactory?.pageCancel()
        if (viewMap.size > 0) {
            val mCurPage = mPageFactory?.getCurPage()
            if (mCurPage != null && mCurPage.hasImage) {
                this.removeAllViews()
                // If the page has no lines, the method returns here, after all children were
                // already removed.
                for (data in mPageFactory?.getCurPage()?.lines ?: return) {
                    if (data is ViewData) {
                        for (s in viewMap.keys) {
                            if ( data.tag == s) {
                                removeParent(viewMap[s])
                                addView(viewMap[s])
                            }
                        }
                    }
                }
            } else {
                cleanAdView()
            }
        } else {
            cleanAdView()
        }


    }

    /**
     * 移除段落评论点击回调。
     */
    private fun removeLongPressCallback() {
        removeCallbacks(mPendingCheckForLongPress)
    }

    /**
     * Tells the listener first, then asks the factory to advance. In NONE mode nothing animates,
     * so a successful move reports animEnd right away. For HorizonPageAnim modes, animEnd comes
     * from the scroll listener set in setPageMode. It returns false when no factory is attached.
     */
    private fun hasNextPage(): Boolean {
        mTouchListener?.nextPage()
        return if (mPageFactory != null) {
            val hasNext = mPageFactory!!.next()

            if (mPageAnim is NonePageAnim && hasNext) {
                if (mReaderAdListener != null) {
                    mReaderAdListener!!.animEnd(mPageFactory!!.curPage)
                }
            }
            hasNext
        } else {
            mPageFactory != null
        }
    }

    /**
     * Backward counterpart of hasNextPage, with the same NONE-mode animEnd report.
     */
    private fun hasPrevPage(): Boolean {
        mTouchListener?.prePage()
        return if (mPageFactory != null) {
            val hasPrev = mPageFactory!!.prev()
            if (mPageAnim is NonePageAnim && hasPrev) {
                if (mReaderAdListener != null) {
                    mReaderAdListener!!.animEnd(mPageFactory!!.curPage)
                }
            }
            hasPrev
        } else {
            this.mPageFactory != null
        }
    }

    val bgBitmap: Bitmap?
        get() = mPageAnim?.bgBitmap

    /**
     * Should be called before setPageMode(PageMode.SCROLL), which reads the factory's pageProperty
     * with !!.
     */
    fun setBookFactory(factory: PageFactory) {
        mPageFactory = factory
    }


    /**
     * The integer it receives is passed on as the page index. The performed flag follows
     * isParagraphCommentEnable, so when comments are off, the gesture keeps behaving as a normal
     * tap or drag.
     */
    private var mPendingCheckForLongPress = object : com.dalmeria.readerlib.paragraph.CheckForLongPress() {
        override fun performLongClick(integer: Int?, x: Float, y: Float) {
            if (integer != null) {
                mHasPerformedLongPress = isParagraphCommentEnable
                if (isParagraphCommentEnable) {
                    handleLongClick(integer, x, y)
                }
            }
        }
    }

    /**
     * 长按事件处理。
     */
    private fun checkForLongClick(x: Float, y: Float) {
        mHasPerformedLongPress = false
        mPendingCheckForLongPress.setAnchor(x, y)
        mPendingCheckForLongPress.setCurPageIndex(mPageFactory?.curPage?.position)
        postDelayed(mPendingCheckForLongPress, getLongPressTimeout())
    }

    /**
     * A timeout from the factory's paragraph delegate takes priority over the system long-press
     * timeout.
     */
    private fun getLongPressTimeout(): Long {
        val enableDelegate = mPageFactory?.getParagraphEnableDelegate()
        if (enableDelegate != null) {
            return enableDelegate.longPressTimeout
        }
        return ViewConfiguration.getLongPressTimeout().toLong()
    }

    fun hasPerformedLongPress(): Boolean {
        return mHasPerformedLongPress
    }

    /**
     * 处理段落评论长按事件。
     */
    private fun handleLongClick(curPageIndex: Int, x: Float, y: Float) {
        // 如果正在执行动画，则直接取消长按。
        if (mPageAnim != null && mPageAnim!!.isRunning) {
            mHasPerformedLongPress = false
            return
        }
        val curPage = mPageFactory?.getCurPage()
        if (curPage == null || curPageIndex != curPage.position) {
            mHasPerformedLongPress = false
            return
        }
        val data = mPageFactory?.getPressedParagraph(x, y)
        val keepPageIndex = mPageFactory?.getCurPage()?.position
        if (data == null || keepPageIndex == null || paragraphDelegate == null) {
            mHasPerformedLongPress = false
            return
        }
        if (!paragraphDelegate!!.canShow(mPageFactory?.getCurPage())) {
            mHasPerformedLongPress = false
            return
        }
        // Marks the paragraph with the page position and its whole content as the selection. It
        // adds mode 1 to the paragraph's selection mode and redraws, so the highlight is visible
        // before the popup opens.
        data.selection = keepPageIndex
        data.selectedText = data.content
        data.selectionMode =  SelectedMode.append(data.selectionMode, 1)
        drawCurPage(false)
        paragraphDelegate?.setParagraphData(data)
        paragraphDelegate?.show()
    }

    /**
     * 屏蔽当前选中的段落评论。
     */
    fun disableSelectedParagraph(selectedMode: Int = 1) {
        mPageFactory?.disableSelectedParagraph(selectedMode)
        drawCurPage(false)
    }

    /**
     * The mode is always stored, but the animation is only rebuilt when the size is known. Until
     * then, mPageAnim keeps its old value, which is null at first.
     */
    fun setPageMode(pageMode: PageMode) {
        mPageMode = pageMode
        if (mViewWidth == 0 || mViewHeight == 0) {
            return
        }

        mPageAnim = when (pageMode) {
            PageMode.SIMULATION -> SimulationPageAnim(mViewWidth, mViewHeight, this, mPageAnimListener)
            PageMode.SIMULATIONEXP -> SimulationPageAnimExp(mViewWidth, mViewHeight, this, mPageAnimListener)
            PageMode.COVER -> CoverPageAnim(mViewWidth, mViewHeight, this, mPageAnimListener)
            PageMode.SLIDE -> SlidePageAnim(mViewWidth, mViewHeight, this, mPageAnimListener)
            PageMode.NONE -> NonePageAnim(mViewWidth, mViewHeight, this, mPageAnimListener)
            PageMode.SCROLL -> ScrollPageAnim(mViewWidth, mViewHeight, 0, mPageFactory?.pageProperty!!.marginHeight, this, mPageAnimListener)
        }

        // For HorizonPageAnim modes, a finished turn reports animEnd unless Utils.isFastClick(200)
        // is true, and an aborted turn redraws the page and reports animAbort.
        if (mPageAnim is HorizonPageAnim) {
            (mPageAnim as HorizonPageAnim).setScrollAnimListener(object : HorizonPageAnim.ScrollAnimListener {
                override fun onScrollAnimEnd() {
                    if (!Utils.isFastClick(200)) {

                        Log.d("onScrollAnimEnd", "onScrollAnimEnd")
                        if (mReaderAdListener != null) {
                            mReaderAdListener!!.animEnd(mPageFactory!!.curPage)
                        }
                    }
                }

                override fun onCancelAnimEnd() {}
                override fun onAnimAbort() {
                    drawCurPage(false)
                    if (mReaderAdListener != null) {
                        mReaderAdListener!!.animAbort(mPageFactory!!.curPage)
                    }
                }
            })
        }
        drawCurPage(false)
    }


    fun setTouchListener(mTouchListener: TouchListener) {
        this.mTouchListener = mTouchListener
    }

    fun setReaderAdListener(mReaderAdListener: ReaderAdListener) {
        this.mReaderAdListener = mReaderAdListener
    }

    fun setBgColor(mBgColor: Int) {
        this.mBgColor = mBgColor
    }

    fun setLocked(mLock: Boolean) {
        this.mLock = mLock
    }

    /**
     * A non-cancelable draw in scroll mode first resets the scroll bitmaps. A cancelable draw also
     * reports animEnd for the current page.
     */
    fun drawCurPage(isCancelable: Boolean) {
        if (!isPrepare){
         return
        }
        if (!isCancelable && mPageAnim is ScrollPageAnim) {
            (mPageAnim as ScrollPageAnim).resetBitmap()
        }
        mPageFactory?.drawPage(nextBitmap, isCancelable)
        if (isCancelable) {
            if (mPageFactory != null && mReaderAdListener != null) {
                mReaderAdListener!!.animEnd(mPageFactory!!.curPage)
            }
        }
    }

    /**
     * Same as drawCurPage, but it passes false as the factory's third drawPage argument. It skips
     * the scroll reset and the animEnd report.
     */
    fun drawCurPageNoImage(isCancelable: Boolean) {
        if (!isPrepare){
            return
        }
        mPageFactory?.drawPage(nextBitmap, isCancelable,false)
    }

    /**
     * For HorizonPageAnim modes, changePage runs before the factory draws into the next bitmap.
     */
    fun drawNextPage() {
        if (!isPrepare) {
            return
        }
        if (mPageAnim is HorizonPageAnim) {
            (mPageAnim as HorizonPageAnim).changePage()
        }
        mPageFactory?.drawPage(nextBitmap, false)
    }

    /**
     * 为 true 时忽略尺寸变化
     */
    private var sizeChangeOff = false

    fun setSizeChange(sizeChangeOff: Boolean) {
        this.sizeChangeOff = sizeChangeOff
    }


    companion object {

        /**
         * Set in dispatchDraw to the hash of the canvas made for the offscreen child pass.
         */
        var BitmapCanvasCode = 0

        /** The hash of the canvas the page bitmap is drawn into (same as [BitmapCanvasCode]). */
        @JvmName("readBitmapCanvasCode")
        fun getBitmapCanvasCode(): Int = BitmapCanvasCode
    }

    /**
     * Accepting a size stores it, forces the centre zone to be rebuilt, marks the view prepared
     * and lets the factory lay out pages for the new size. It does not rebuild the animation.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (!sizeChangeOff) {
            this.mViewWidth = w
            this.mViewHeight = h
            mCenterRect = null
            isPrepare = true
            mPageFactory?.prepareDisplay(w, h)
            this.postInvalidate()
        }

    }


    fun setIsSlideClick(isSlideClickEnable: Boolean) {
        this.mSlideClickStatus = if (isSlideClickEnable) 1 else 0
    }

    /**
     * Overlay views keyed by ViewData tag. drawView adds to it, with a later view replacing an
     * earlier one that has the same tag. pageCancel uses it to re-attach views, and dispatchDraw
     * skips all child drawing while it is empty.
     */
    var viewMap = hashMapOf<String, View>()

    /**
     * Returns null when no ad listener is set.
     */
    fun getCacheBitmap(img: ImageData, page: PageData): Bitmap? {
        return mReaderAdListener?.getBitmap(img,page)
    }

    /**
     * Android refuses to add a view that already has a parent, so any current parent is detached
     * first. Errors are printed and swallowed.
     */
    private fun removeParent(view: View?) {
        try {
            if (view != null) {
                if (view.parent != null) {
                    val parent = view.parent as ViewGroup
                    parent.removeView(view)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When a drawView call is pending, children are first drawn once into mBitmap through a fresh
     * canvas. On screen, children are drawn only while no page animation runs.
     */
    override fun dispatchDraw(canvas: Canvas) {
        try {
            if (viewMap.isEmpty()){
                return
            }
            if (needDrawBitmap && mBitmap != null) {
                val canvas = Canvas(mBitmap!!)
                BitmapCanvasCode = canvas.hashCode()
                super.dispatchDraw(canvas)
                needDrawBitmap = false
            }
            if (!isRunning)
                super.dispatchDraw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cleanAdView() {
        this.removeAllViews()
    }

    /**
     * Returns false before the view is prepared or when no view is found for the tag. A view from
     * the factory's interceptor wins over one from the ad listener, and only listener views
     * trigger onRequestView. For example, a position of (40, 300) with a height of 200 gives
     * topMargin 300, and leftMargin and rightMargin 40 for a full-width view.
     */
    fun drawView(mBitmap: Bitmap?, ima: ViewData): Boolean {
        if (!isPrepare) {
            return false
        }
        this.mBitmap = mBitmap
        needDrawBitmap = true
        val interceptorView: View? = mPageFactory?.paragraphParseInterceptor?.getView(ima)
        var view: View? = interceptorView
        if (view == null) {
            view = mReaderAdListener?.getView(ima.tag)
        }
        if (view != null){
            if (null == interceptorView){
                mReaderAdListener?.onRequestView(ima.tag)
            }
            viewMap[ima.tag] = view
            if (ima.tag == "PARAGRAPH_COMMENT" || ima is ParagraphCommonData){
                view.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, ima.height).apply {
                    topMargin = ima.position.y.toInt()
                    leftMargin = ima.position.x.toInt()
                }
            }else {
                view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ima.height).apply {
                    topMargin = ima.position.y.toInt()
                    leftMargin = ima.position.x.toInt()
                    rightMargin = ima.position.x.toInt()
                }
            }
            removeParent(view)
            addView(view)
            return true
        }
        return false
    }

    /**
     * Returns the first linkable word, in list order, that has an area containing the point. It
     * returns null when there is no factory, no current page or no linkable words.
     */
    fun hasClickMarkText(x: Float, y: Float): LinkableData? {
        for (data in mPageFactory?.curPage?.linkableWord ?: return null) {
            for (rectF in data.areas) {
                if (rectF.contains(x, y))
                    return data
            }
        }
        return null
    }

}
