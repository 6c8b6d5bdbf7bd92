// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.b.f_2;
import com.scwang.smartrefresh.layout.b.h;
import com.scwang.smartrefresh.layout.c.d;
import com.scwang.smartrefresh.layout.component.b_2;
import com.scwang.smartrefresh.layout.component.d_2;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * Pull-to-refresh and pull-up-to-load layout. Children are found in XML: one header (b.g or
 * internal.g), at most one footer (b.f_2) and the content. Pulling down past the header height
 * and letting go refreshes; pulling up past the footer height (or, with auto load-more, scrolling
 * the content to its end) loads more. The spinner is how far the content is moved: positive for
 * the header, negative for the footer.
 */
public class SmartRefreshLayout extends ViewGroup
        implements com.scwang.smartrefresh.layout.b.j, com.scwang.smartrefresh.layout.internal.j {

    private View contentView;
    private Part header;
    private Part footer;
    private int headerHeight;
    private int footerHeight;

    private int spinner;
    private RefreshState state = RefreshState.None;
    private ValueAnimator animator;

    private boolean enableRefresh = true;
    private boolean enableLoadMore = false;
    private boolean manualLoadMore = false;
    private boolean enableAutoLoadMore = true;
    private boolean enableHeaderTranslationContent = true;
    private boolean noMoreData = false;
    private boolean appBarAllowsRefresh = true;
    private boolean appBarAllowsLoadMore = true;
    private float dragRate = 0.5f;
    private float headerMaxDragRate = 2.5f;
    private int reboundDuration = 300;
    private int headerBackgroundColor;
    private int footerBackgroundColor;
    private final Paint backgroundPaint = new Paint();

    private d refreshListener;
    private d_2 componentRefreshListener;
    private b_2 loadMoreListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int dragStartSpinner;
    private boolean dragging;

    private final Kernel kernel = new Kernel();
    private RecyclerView observedList;
    private final RecyclerView.OnScrollListener autoLoadListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0 && enableAutoLoadMore && !recyclerView.canScrollVertically(1)) {
                startLoadMore(false);
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        // XML attributes reach only ViewGroup here; the library's constructor also reads its own
        // srl-prefixed attributes, such as srlEnableRefresh, srlEnableLoadMore and srlDragRate,
        // and applies them. In this stub those settings keep the field defaults above unless the
        // shortened setters are called from code.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    // ---- children ----

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children that already implement the header or footer types are taken as such, and a
        // missing header or footer stays null. With no header, a() returns false and no pull-down
        // can refresh. The library instead supplies a default header and footer when the XML gives
        // none.
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (header == null && child instanceof com.scwang.smartrefresh.layout.b.g) {
                header = new BPart((h) child);
            } else if (header == null && child instanceof com.scwang.smartrefresh.layout.internal.g) {
                header = new IPart((com.scwang.smartrefresh.layout.internal.g) child);
            } else if (footer == null && child instanceof f_2) {
                footer = new BPart((h) child);
            } else if (contentView == null) {
                contentView = child;
            }
        }
        if (footer != null && !manualLoadMore) {
            enableLoadMore = loadMoreListener != null;
        }
        // Fixed-front parts are drawn over the content, the others under it.
        for (Part part : new Part[]{header, footer}) {
            if (part == null) {
                continue;
            }
            if (part.style() == SpinnerStyle.FixedFront) {
                part.view.bringToFront();
            } else {
                removeView(part.view);
                addView(part.view, 0);
            }
            part.view.setVisibility(INVISIBLE);
        }
        if (contentView instanceof CoordinatorLayout) {
            com.scwang.smartrefresh.layout.d.a_2.a(contentView, kernel, new com.scwang.smartrefresh.layout.c.a_2() {
                @Override
                public void a(boolean enableRefresh, boolean enableLoadMore) {
                    appBarAllowsRefresh = enableRefresh;
                    appBarAllowsLoadMore = enableLoadMore;
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View target = scrollTarget(contentView);
        if (target instanceof RecyclerView && observedList == null) {
            observedList = (RecyclerView) target;
            observedList.addOnScrollListener(autoLoadListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (observedList != null) {
            observedList.removeOnScrollListener(autoLoadListener);
            observedList = null;
        }
        if (animator != null) {
            animator.cancel();
        }
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = 0;
        int height = 0;
        if (contentView != null && contentView.getVisibility() != GONE) {
            measureChildWithMargins(contentView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) contentView.getLayoutParams();
            width = contentView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            height = contentView.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
        int measuredWidth = resolveSize(Math.max(width + horizontalPadding, getSuggestedMinimumWidth()), widthMeasureSpec);
        int measuredHeight = resolveSize(Math.max(height + verticalPadding, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        int partWidth = MeasureSpec.makeMeasureSpec(Math.max(0, measuredWidth - horizontalPadding), MeasureSpec.EXACTLY);
        float density = getResources().getDisplayMetrics().density;
        int oldHeader = headerHeight;
        int oldFooter = footerHeight;
        headerHeight = measurePart(header, partWidth, (int) (100 * density));
        footerHeight = measurePart(footer, partWidth, (int) (60 * density));
        if (header != null && headerHeight != oldHeader) {
            header.onInitialized(headerHeight, maxHeaderDrag());
        }
        if (footer != null && footerHeight != oldFooter) {
            footer.onInitialized(footerHeight, footerHeight * 2);
        }
    }

    private static int measurePart(Part part, int widthSpec, int defaultHeight) {
        if (part == null) {
            return 0;
        }
        ViewGroup.LayoutParams params = part.view.getLayoutParams();
        int heightSpec;
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY);
        }
        part.view.measure(widthSpec, heightSpec);
        int height = part.view.getMeasuredHeight();
        if (height <= 0) {
            height = defaultHeight;
            part.view.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        return height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (contentView != null && contentView.getVisibility() != GONE) {
            MarginLayoutParams params = (MarginLayoutParams) contentView.getLayoutParams();
            int contentLeft = left + params.leftMargin;
            int contentTop = top + params.topMargin;
            contentView.layout(contentLeft, contentTop,
                    contentLeft + contentView.getMeasuredWidth(), contentTop + contentView.getMeasuredHeight());
        }
        if (header != null) {
            int headerTop = header.fixed() ? top : top - headerHeight;
            header.view.layout(left, headerTop, left + header.view.getMeasuredWidth(), headerTop + headerHeight);
        }
        if (footer != null) {
            int bottom = getMeasuredHeight() - getPaddingBottom();
            int footerTop = footer.fixed() ? bottom - footerHeight : bottom;
            footer.view.layout(left, footerTop, left + footer.view.getMeasuredWidth(), footerTop + footerHeight);
        }
        applySpinner();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    // ---- spinner ----

    private int maxHeaderDrag() {
        return (int) (headerHeight * headerMaxDragRate);
    }

    /** Moves content, header and footer to the spinner and tells the parts. */
    private void moveSpinner(int value, boolean isDragging) {
        spinner = value;
        applySpinner();
        if (header != null && value >= 0 && headerHeight > 0) {
            header.onMoving(isDragging, value / (float) headerHeight, value, headerHeight, maxHeaderDrag());
        }
        if (footer != null && value <= 0 && footerHeight > 0) {
            footer.onMoving(isDragging, -value / (float) footerHeight, -value, footerHeight, footerHeight * 2);
        }
        if (isDragging) {
            if (value > 0 && (state == RefreshState.None || state == RefreshState.PullDownToRefresh
                    || state == RefreshState.ReleaseToRefresh)) {
                setState(value >= headerHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            } else if (value < 0 && (state == RefreshState.None || state == RefreshState.PullUpToLoad
                    || state == RefreshState.ReleaseToLoad)) {
                setState(-value >= footerHeight && !noMoreData ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
            }
        }
    }

    private void applySpinner() {
        if (contentView != null) {
            boolean moveContent = spinner > 0
                    ? enableHeaderTranslationContent && (header == null || header.style() != SpinnerStyle.FixedFront)
                    : (footer == null || footer.style() != SpinnerStyle.FixedFront);
            contentView.setTranslationY(moveContent ? spinner : 0);
        }
        if (header != null) {
            int shown = Math.max(spinner, 0);
            header.view.setVisibility(shown > 0 ? VISIBLE : INVISIBLE);
            if (header.fixed()) {
                header.view.setTranslationY(0);
                header.view.setClipBounds(new Rect(0, 0, header.view.getWidth(), shown));
            } else {
                // Every non-fixed style is only moved here, Scale included. In the library, a
                // Scale-style header is stretched to the spinner's height rather than slid.
                header.view.setTranslationY(shown);
            }
        }
        if (footer != null) {
            int shown = Math.max(-spinner, 0);
            footer.view.setVisibility(shown > 0 ? VISIBLE : INVISIBLE);
            if (footer.fixed()) {
                footer.view.setTranslationY(0);
                footer.view.setClipBounds(new Rect(0, footerHeight - shown, footer.view.getWidth(), footerHeight));
            } else {
                footer.view.setTranslationY(-shown);
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int color = spinner > 0 ? headerBackgroundColor : spinner < 0 ? footerBackgroundColor : 0;
        if (color != 0) {
            backgroundPaint.setColor(color);
            if (spinner > 0) {
                canvas.drawRect(0, getPaddingTop(), getWidth(), getPaddingTop() + spinner, backgroundPaint);
            } else {
                int bottom = getHeight() - getPaddingBottom();
                canvas.drawRect(0, bottom + spinner, getWidth(), bottom, backgroundPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    /** Animates the spinner to end; then runs whenDone (may be null). */
    private ValueAnimator animSpinner(int end, final Runnable whenDone) {
        if (animator != null) {
            animator.cancel();
        }
        ValueAnimator next = ValueAnimator.ofInt(spinner, end);
        next.setDuration(reboundDuration);
        next.setInterpolator(new DecelerateInterpolator());
        next.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveSpinner((Integer) animation.getAnimatedValue(), false);
            }
        });
        next.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                if (!cancelled && whenDone != null) {
                    whenDone.run();
                }
            }
        });
        animator = next;
        next.start();
        return next;
    }

    private void setState(RefreshState newState) {
        RefreshState oldState = state;
        if (oldState == newState) {
            return;
        }
        state = newState;
        if (header != null) {
            header.onStateChanged(oldState, newState);
        }
        if (footer != null) {
            footer.onStateChanged(oldState, newState);
        }
    }

    // ---- refresh and load-more ----

    private void startRefresh() {
        if (header != null) {
            header.onReleased(headerHeight, maxHeaderDrag());
        }
        animSpinner(headerHeight, new Runnable() {
            @Override
            public void run() {
                setState(RefreshState.Refreshing);
                if (header != null) {
                    header.onStartAnimator(headerHeight, maxHeaderDrag());
                }
                if (refreshListener != null) {
                    refreshListener.b(SmartRefreshLayout.this);
                }
                if (componentRefreshListener != null) {
                    componentRefreshListener.b(SmartRefreshLayout.this);
                }
            }
        });
    }

    /** Starts loading; from a drag the footer is already out, from a scroll it is slid in. */
    private void startLoadMore(boolean released) {
        if (!released && (state != RefreshState.None || !canLoadMore() || noMoreData)) {
            return;
        }
        setState(RefreshState.Loading);
        if (footer != null) {
            footer.onReleased(footerHeight, footerHeight * 2);
            animSpinner(-footerHeight, null);
            footer.onStartAnimator(footerHeight, footerHeight * 2);
        }
        if (loadMoreListener != null) {
            loadMoreListener.a(this);
        }
    }

    private boolean canLoadMore() {
        return enableLoadMore && loadMoreListener != null && appBarAllowsLoadMore;
    }

    private void finishRefreshNow(boolean success) {
        if (state != RefreshState.Refreshing) {
            return;
        }
        int delay = header != null ? header.onFinish(success) : 0;
        setState(RefreshState.RefreshFinish);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animSpinner(0, new Runnable() {
                    @Override
                    public void run() {
                        setState(RefreshState.None);
                    }
                });
            }
        }, Math.max(0, delay));
    }

    private void finishLoadMoreNow(boolean success) {
        if (state != RefreshState.Loading) {
            return;
        }
        int delay = footer != null ? footer.onFinish(success) : 0;
        setState(RefreshState.LoadFinish);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Newly loaded rows take the footer's place instead of the content sliding back.
                View target = scrollTarget(contentView);
                if (spinner < 0 && target != null && target.canScrollVertically(1)) {
                    target.scrollBy(0, -spinner);
                    moveSpinner(0, false);
                    setState(RefreshState.None);
                    return;
                }
                animSpinner(0, new Runnable() {
                    @Override
                    public void run() {
                        setState(RefreshState.None);
                    }
                });
            }
        }, Math.max(0, delay));
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && canStartDrag(dy)) {
                    dragging = true;
                    dragStartSpinner = spinner;
                    downY = ev.getY();
                    if (animator != null) {
                        animator.cancel();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean canStartDrag(float dy) {
        if (state != RefreshState.None && state != RefreshState.PullDownToRefresh && state != RefreshState.PullUpToLoad) {
            return false;
        }
        View target = scrollTarget(contentView);
        if (dy > 0) {
            return enableRefresh && appBarAllowsRefresh && (target == null || !target.canScrollVertically(-1));
        }
        return enableLoadMore && appBarAllowsLoadMore && footer != null
                && (target == null || !target.canScrollVertically(1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                int value = dragStartSpinner + (int) ((ev.getY() - downY) * dragRate);
                if (dragStartSpinner >= 0 && value > 0) {
                    value = Math.min(value, maxHeaderDrag());
                } else if (dragStartSpinner <= 0 && value < 0) {
                    value = Math.max(value, -footerHeight * 2);
                } else {
                    value = 0;
                }
                moveSpinner(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                onRelease();
                return true;
            default:
                return dragging;
        }
    }

    private void onRelease() {
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (state == RefreshState.ReleaseToLoad && canLoadMore()) {
            startLoadMore(true);
        } else {
            animSpinner(0, new Runnable() {
                @Override
                public void run() {
                    setState(RefreshState.None);
                }
            });
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (!dragging) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /** The view whose scroll position decides whether pulling may start. */
    private static View scrollTarget(View view) {
        if (view == null || isScrollable(view) || !(view instanceof ViewGroup)) {
            return view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            View found = scrollTarget(child);
            if (found != null && isScrollable(found)) {
                return found;
            }
        }
        return view;
    }

    private static boolean isScrollable(View view) {
        return view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView
                || view instanceof NestedScrollView || view instanceof WebView || view instanceof ViewPager;
    }

    // ---- public API (real and shortened names) ----

    @NonNull
    @Override
    public ViewGroup getLayout() {
        return this;
    }

    /** Shortened setHeaderMaxDragRate: how far (in header heights) the header can be pulled. */
    @Override
    public SmartRefreshLayout a(float rate) {
        headerMaxDragRate = Math.max(1f, rate);
        return this;
    }

    /** Shortened setEnableAutoLoadMore: load more when the content is scrolled to its end. */
    @Override
    public SmartRefreshLayout a(boolean enabled) {
        enableAutoLoadMore = enabled;
        return this;
    }

    /** Shortened setEnableNestedScroll. */
    @Override
    public SmartRefreshLayout b(boolean enabled) {
        // This only sets the View flag. The stub overrides none of the nested-scrolling parent
        // callbacks, so nested scrolls from the content never move the spinner and pulling starts
        // only through onInterceptTouchEvent. The library acts as a nested-scrolling parent and
        // drives the spinner from the content's nested scrolls.
        setNestedScrollingEnabled(enabled);
        return this;
    }

    /** Shortened setReboundDuration (ms). */
    public SmartRefreshLayout d(int duration) {
        reboundDuration = Math.max(0, duration);
        return this;
    }

    /** Shortened setDragRate: content movement per finger movement. */
    public SmartRefreshLayout d(float rate) {
        dragRate = rate;
        return this;
    }

    /** Shortened setEnableHeaderTranslationContent: whether the content moves down with the header. */
    public SmartRefreshLayout e(boolean enabled) {
        enableHeaderTranslationContent = enabled;
        return this;
    }

    /** Shortened setEnableLoadMore. */
    public SmartRefreshLayout f(boolean enabled) {
        manualLoadMore = true;
        enableLoadMore = enabled;
        return this;
    }

    /** Shortened setEnableRefresh. */
    public SmartRefreshLayout g(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    /** Shortened setNoMoreData: the footer says so and pulling up no longer loads; ends a running load. */
    public SmartRefreshLayout h(boolean noMoreData) {
        this.noMoreData = noMoreData;
        if (footer != null) {
            footer.onNoMoreData(noMoreData);
        }
        if (noMoreData && state == RefreshState.Loading) {
            finishLoadMoreNow(true);
        }
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(d listener) {
        refreshListener = listener;
        return this;
    }

    /** Shortened setOnRefreshListener. */
    public SmartRefreshLayout a(d listener) {
        return setOnRefreshListener(listener);
    }

    /** Shortened setOnRefreshListener. */
    public SmartRefreshLayout a(d_2 listener) {
        componentRefreshListener = listener;
        return this;
    }

    /** Shortened setOnLoadMoreListener; turns load-more on unless f(...) chose otherwise. */
    public SmartRefreshLayout a(b_2 listener) {
        loadMoreListener = listener;
        if (!manualLoadMore) {
            enableLoadMore = listener != null;
        }
        return this;
    }

    public SmartRefreshLayout finishRefresh(final boolean success) {
        post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    h(false);
                }
                finishRefreshNow(success);
            }
        });
        return this;
    }

    /** Shortened finishRefresh(success). */
    public SmartRefreshLayout c(boolean success) {
        return finishRefresh(success);
    }

    /** Shortened finishLoadMore(delayed): ends loading after this many ms. */
    public SmartRefreshLayout a(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                finishLoadMoreNow(true);
            }
        }, Math.max(0, delayed));
        return this;
    }

    /** Shortened autoRefresh: slides the header out and refreshes as if pulled; false when busy or disabled. */
    public boolean a() {
        if (state != RefreshState.None || !enableRefresh || header == null) {
            return false;
        }
        setState(RefreshState.ReleaseToRefresh);
        post(new Runnable() {
            @Override
            public void run() {
                startRefresh();
            }
        });
        return true;
    }

    // ---- kernel ----

    /** What headers and footers may ask of the layout (both sets of shortened names). */
    private final class Kernel implements com.scwang.smartrefresh.layout.b.i, com.scwang.smartrefresh.layout.internal.i {
        @Override
        public ValueAnimator a(int value) {
            return animSpinner(value, null);
        }

        @NonNull
        @Override
        public SmartRefreshLayout b() {
            return SmartRefreshLayout.this;
        }

        /** Closes an expanded header. */
        @Override
        public com.scwang.smartrefresh.layout.b.i a() {
            animSpinner(0, new Runnable() {
                @Override
                public void run() {
                    setState(RefreshState.None);
                }
            });
            return this;
        }

        @Override
        public com.scwang.smartrefresh.layout.b.i a(@NonNull RefreshState newState) {
            setState(newState);
            return this;
        }

        /** Sets the rebound duration. */
        @Override
        public com.scwang.smartrefresh.layout.b.i b(int value) {
            d(value);
            return this;
        }

        /** Colour drawn in the space the header or footer opens. */
        @Override
        public com.scwang.smartrefresh.layout.b.i a(@NonNull h component, int value) {
            if (header != null && header.wraps(component)) {
                headerBackgroundColor = value;
            } else if (footer != null && footer.wraps(component)) {
                footerBackgroundColor = value;
            }
            invalidate();
            return this;
        }

        /** Whether the content moves with this part. */
        @Override
        public com.scwang.smartrefresh.layout.b.i a(@NonNull h component, boolean flag) {
            if (header != null && header.wraps(component)) {
                enableHeaderTranslationContent = flag;
            }
            return this;
        }

        /** Opens the header over the whole layout (true) or closes it (false). */
        @Override
        public com.scwang.smartrefresh.layout.b.i a(boolean enabled) {
            animSpinner(enabled ? getMeasuredHeight() : 0, null);
            return this;
        }

        @Override
        public com.scwang.smartrefresh.layout.b.i a(int value, boolean success) {
            moveSpinner(value, success);
            return this;
        }
    }

    // ---- the two kinds of header / footer ----

    private abstract static class Part {
        final View view;

        Part(View view) {
            this.view = view;
        }

        abstract SpinnerStyle style();

        boolean fixed() {
            SpinnerStyle style = style();
            return style == SpinnerStyle.FixedBehind || style == SpinnerStyle.FixedFront;
        }

        abstract boolean wraps(Object component);

        abstract void onInitialized(int height, int maxDrag);

        abstract void onMoving(boolean isDragging, float percent, int offset, int height, int maxDrag);

        abstract void onReleased(int height, int maxDrag);

        abstract void onStartAnimator(int height, int maxDrag);

        abstract int onFinish(boolean success);

        abstract void onStateChanged(RefreshState oldState, RefreshState newState);

        void onNoMoreData(boolean noMoreData) {
        }
    }

    private final class BPart extends Part {
        private final h part;

        BPart(h part) {
            super(part.getView());
            this.part = part;
        }

        @Override
        SpinnerStyle style() {
            return part.getSpinnerStyle().toSpinnerStyle();
        }

        @Override
        boolean wraps(Object component) {
            return component == part;
        }

        @Override
        void onInitialized(int height, int maxDrag) {
            part.a(kernel, height, maxDrag);
        }

        @Override
        void onMoving(boolean isDragging, float percent, int offset, int height, int maxDrag) {
            part.a(isDragging, percent, offset, height, maxDrag);
        }

        @Override
        void onReleased(int height, int maxDrag) {
            part.a(SmartRefreshLayout.this, height, maxDrag);
        }

        @Override
        void onStartAnimator(int height, int maxDrag) {
            part.b(SmartRefreshLayout.this, height, maxDrag);
        }

        @Override
        int onFinish(boolean success) {
            return part.a(SmartRefreshLayout.this, success);
        }

        @Override
        void onStateChanged(RefreshState oldState, RefreshState newState) {
            part.a(SmartRefreshLayout.this, oldState, newState);
        }

        @Override
        void onNoMoreData(boolean noMoreData) {
            if (part instanceof f_2) {
                ((f_2) part).a(noMoreData);
            }
        }
    }

    private final class IPart extends Part {
        private final com.scwang.smartrefresh.layout.internal.g part;

        IPart(com.scwang.smartrefresh.layout.internal.g part) {
            super(part.getView());
            this.part = part;
        }

        @Override
        SpinnerStyle style() {
            return part.getSpinnerStyle();
        }

        @Override
        boolean wraps(Object component) {
            return component == part;
        }

        @Override
        void onInitialized(int height, int maxDrag) {
            part.a(kernel, height, maxDrag);
        }

        @Override
        void onMoving(boolean isDragging, float percent, int offset, int height, int maxDrag) {
            part.a(isDragging, percent, offset, height, maxDrag);
        }

        @Override
        void onReleased(int height, int maxDrag) {
            part.a(SmartRefreshLayout.this, height, maxDrag);
        }

        @Override
        void onStartAnimator(int height, int maxDrag) {
            part.b(SmartRefreshLayout.this, height, maxDrag);
        }

        @Override
        int onFinish(boolean success) {
            return part.a(SmartRefreshLayout.this, success);
        }

        @Override
        void onStateChanged(RefreshState oldState, RefreshState newState) {
            part.a(SmartRefreshLayout.this, oldState, newState);
        }
    }
}
