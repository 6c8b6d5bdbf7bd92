/*
 * Presenter contract for shorts playback. It starts from an entrance, plays or restores episodes,
 * loads finish recommendations and purchase state, and answers queries for the current, next or
 * indexed episode.
 */
package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.literaturemodule.data.db.entity.Episodes;
import com.daltedex.literaturemodule.data.db.entity.Shorts;
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance;
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayRecord;

import kotlin.Pair;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface ShortsPlayPresenter extends MvpLifecycle {
    void playFromEntrance(ShortsPlayEntrance entrance);
    void fetchFinishRcdBooks(long shortId);
    void fetchShortPurchase(long shortId);
    void playEpisode(Episodes episode, int position);
    void restorePlayRecord(ShortsPlayRecord playRecord);
    Episodes getCurrentEpisode();
    /**
     * Pairs the current episode with a Long position, the same kind of value ShortsPlayRecord
     * keeps.
     */
    Pair<Episodes, Long> getCurrentEpisodeAndPosition();
    Episodes getNextEpisode(int position);
    Episodes getEpisodeAt(int position);
    Shorts getShorts();
}
