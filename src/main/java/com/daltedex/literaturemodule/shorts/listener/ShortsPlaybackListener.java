package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsPlaybackListener {
    void onPlay();

    void onPause();

    void onStop();

    void onMuteChanged(boolean isMute);
}
