package com.daltedex.literaturemodule.record;

import java.util.List;

/**
 * Told which items of a list or view became visible on screen. The record helpers call the shape
 * they know: a list of visible positions, or no argument for a single view; every callback is
 * optional. Written in Java so that Kotlin implementers may take the list as nullable or not.
 */
public interface ExposureListener {

    default void onExposed() {
    }

    default void onExposed(List<Integer> positions) {
    }
}
