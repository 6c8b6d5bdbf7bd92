/*
 * Callback receiving a selected int timing value, and notice of dismissal.
 */
package com.daltedex.literaturemodule.audio.listener;

public interface TimerSelectListener {
    void onDismiss();

    void onTimerSelected(int timing);
}
