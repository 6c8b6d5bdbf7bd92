/*
 * Notified with an episode id, not a list position, when an episode page is selected.
 */
package com.daltedex.literaturemodule.shorts.listener;

public interface ShortsPageListener {
    void onEpisodeSelected(int episodeId);
}
