/*
 * Immutable value holding where playback of a shorts series stopped: the episode id, the position
 * within it, and whether it was played to the end. Equality, hashing and toString cover all three
 * fields.
 */
package com.daltedex.literaturemodule.shorts.bean;

public final class ShortsPlayRecord {
    private final int playEpisodeId;
    private final long playPosition;
    private final boolean isPlayDone;

    public ShortsPlayRecord(int playEpisodeId, long playPosition, boolean isPlayDone) {
        this.playEpisodeId = playEpisodeId;
        this.playPosition = playPosition;
        this.isPlayDone = isPlayDone;
    }

    public final int getPlayEpisodeId() {
        return this.playEpisodeId;
    }

    public final long getPlayPosition() {
        return this.playPosition;
    }

    public final boolean isPlayDone() {
        return this.isPlayDone;
    }

    @Override
    public String toString() {
        return "ShortsPlayRecord(playEpisodeId=" + this.playEpisodeId + ", playPosition=" + this.playPosition + ", isPlayDone=" + this.isPlayDone + ")";
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in declaration order, matching equals, so equal
        // records hash equally. For example, id 2, position 0 and done give (2*31+0)*31+1 = 1923.
        return (this.playEpisodeId * 31 + Long.hashCode(this.playPosition)) * 31 + (this.isPlayDone ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof ShortsPlayRecord) && this.playEpisodeId == ((ShortsPlayRecord) obj).playEpisodeId && this.playPosition == ((ShortsPlayRecord) obj).playPosition && this.isPlayDone == ((ShortsPlayRecord) obj).isPlayDone) {
                return true;
            }
            return false;
        }
        return true;
    }
}
