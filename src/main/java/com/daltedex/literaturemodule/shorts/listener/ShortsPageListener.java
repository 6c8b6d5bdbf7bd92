package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsPageListener {
    void onPageSelected2(int index);
}
