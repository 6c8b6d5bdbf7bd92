/*
 * RecyclerView that sorts each drag as horizontal or vertical once it moves past the touch slop.
 * In a vertically scrolling list, horizontal drags go back to the parent and vertical ones stay
 * here. While dragging with no more content below, it calls the load-more listener at most once
 * per gesture. The isLoadingMore flag is cleared only on up or cancel.
 */
package com.daltedex.literaturemodule.book.store.newbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public class NestRecyclerView extends RecyclerView {
    private float lastTouchY = 0;
    private float lastTouchX = 0;
    private int touchSlop;

    private boolean isLoadingMore;
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * Delegates down to the three-argument constructor, which already reads the touch slop.
     */
    public NestRecyclerView(Context context) {
        this(context, null);
        initTouchSlop();
    }

    public NestRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initTouchSlop();
    }

    public NestRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop();
    }

    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    // A vertical list hands horizontal swipes back to the parent and keeps vertical ones.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LayoutManager layoutManager = getLayoutManager();
        // Assumes a layout manager is set before any touch arrives, because a null result would
        // throw here.
        boolean isVertical = layoutManager.canScrollVertically();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("nestScrolling", "down");
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                // On down, the parent is blocked from intercepting so this view sees the move
                // events it needs to classify the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getX();
                float currentY = ev.getY();

                // Equal deltas count as horizontal. For example, with slop 8, dx 20 and dy 10
                // release the gesture to the parent, while dx 3 and dy 12 keep it here.
                boolean isHorizontalGesture = (Math.abs(currentX - lastTouchX) >= Math.abs(currentY - lastTouchY));
                boolean isVerticalGesture = (Math.abs(currentX - lastTouchX) < Math.abs(currentY - lastTouchY));

                // For a horizontal layout manager no choice is made, and super decides.
                if (isVertical) {
                    if (Math.abs(currentX - lastTouchX) > touchSlop && isHorizontalGesture) {
                        Log.d("nestScrolling", "move横向放开");
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    } else if(Math.abs(currentY - lastTouchY) > touchSlop && isVerticalGesture){
                        Log.d("nestScrolling", "move纵向拦截");
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d("nestScrolling", "up放开拦截");
                // Lifting or cancelling re-enables parent interception for the next gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("nestScrolling", "up放开拦截");
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;

        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("nestScrolling", "事件 onTouchEvent down");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("nestScrolling", "事件 onTouchEvent move");
                // canScrollVertically(1) false means the list cannot scroll further down. That
                // also holds when the content is too short to scroll at all.
                if (!canScrollVertically(1)) {
                    Log.d("nestScrolling", "事件 onTouchEvent move 到底部了");
                    // isLoadingMore stops repeated calls on every later move event of the same
                    // drag.
                    if (onLoadMoreListener  != null && !isLoadingMore) {
                        isLoadingMore = true;
                        onLoadMoreListener.onLoadMore();
                        Log.d("nestScrolling", "事件 onTouchEvent move Loading more");
                    }
                }

                if (!canScrollVertically(-1)) {
                    Log.d("nestScrolling", "事件 onTouchEvent move 到顶部了");
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d("nestScrolling", "事件 onTouchEvent up");
                // The flag resets when the finger lifts, not when loading finishes, so a new drag
                // at the bottom calls the listener again.
                isLoadingMore = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("nestScrolling", "事件 onTouchEvent up");
                isLoadingMore = false;
                default:
                    break;
        }
        return super.onTouchEvent(e);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

     /**
      * Package-private, so only classes in this package can implement it and pass it to
      * setOnLoadMoreListener.
      */
     interface OnLoadMoreListener {
        void onLoadMore();
    }
}
