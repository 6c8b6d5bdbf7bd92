/*
 * Queues a message on a main-thread handler while the view is flagged to check display, and
 * removes it on detach or when the flag is cleared. The messagePending flag keeps at most one such
 * message queued by this view. Attaching, or setting the flag to true, schedules the message.
 * Detaching, or setting the flag to false, cancels it.
 */
package com.gardavio.metis.check;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.gardavio.metis.util.Logger;

public class MetisEmptyTrackView extends View {

    public interface Callback2 {

    }

    /**
     * Set when message 1 is sent and cleared only by cancelPendingCheck.
     */
    private boolean messagePending;

    private boolean needCheckingShow;

    /**
     * Bound to the main looper, so messages are queued on the UI thread whatever thread schedules
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public MetisEmptyTrackView(Context context) {
        super(context);
    }

    public void setAdType(int adType) {
    }

    public void setCallback(Callback2 callback) {
    }

    private void cancelPendingCheck() {
        if (messagePending) {
            Logger.log("EmptyViewTag","removeCallbacksAndMessages(null)--");
            // A null token removes every pending message and runnable on this handler, not only
            // message 1.
            handler.removeCallbacksAndMessages(null);
            messagePending = false;
        }
    }

    private void schedulePendingCheck() {
        // Needs only the flag and no queued message; attachment is not checked, so a detached view
        // with the flag set still queues.
        if (needCheckingShow && !messagePending) {
            messagePending = true;
            Logger.log("EmptyViewTag","sendEmptyMessage(1)--");
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Logger.log("EmptyViewTag","onAttachedToWindow--");
        super.onAttachedToWindow();

        schedulePendingCheck();
    }

    @Override
    public void onDetachedFromWindow() {
        Logger.log("EmptyViewTag","onDetachedFromWindow--");
        super.onDetachedFromWindow();

        cancelPendingCheck();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    public void setNeedCheckingShow(boolean needCheckingShow) {
        this.needCheckingShow = needCheckingShow;

        // Clearing the flag cancels a queued message, and setting it schedules one; a repeated
        // value with a matching pending state changes nothing.
        if (!needCheckingShow && messagePending) {
            cancelPendingCheck();
        } else if (needCheckingShow && !messagePending) {
            schedulePendingCheck();
        }
    }

}
