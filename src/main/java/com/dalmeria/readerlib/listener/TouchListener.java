/*
 * Touch callbacks: down and up receive int coordinates with the raw MotionEvent, up also gets a
 * highlight flag, and onInterceptTurnPage returns a boolean for a turn direction.
 */
package com.dalmeria.readerlib.listener;

import android.view.MotionEvent;

import com.dalmeria.readerlib.anim.PageAnimation;
import com.dalmeria.readerlib.model.LinkableData;

public interface TouchListener {
    void cancel();

    void center();

    void nextPage();

    void onEventDown(int touchX, int touchY, MotionEvent event);

    void onEventMove(MotionEvent event);

    void onEventUp(int touchX, int touchY, boolean isHighLight, MotionEvent event);

    boolean onInterceptTurnPage(PageAnimation.Direction direction);

    void onMarker(LinkableData data);

    boolean onTouch(int touchX, int touchY);

    void prePage();
}
