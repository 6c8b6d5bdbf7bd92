/*
 * Mutable record for one tracked event: its page name and id, its event timestamp, and links to a
 * parent and a child event, which let events form a chain.
 */
package com.cloud.autotrack.tracer.model;

import com.cloud.typedef.TrackType;

public class TrackEvent {

    private String pageName;
    private String pageId;
    /**
     * 父event
     */
    private TrackEvent parent;
    /**
     * 子event
     */
    private TrackEvent child;
    /**
     * 事件时间
     */
    private long timestamp;


    public final String getPageName() {
        return this.pageName;
    }

    public final void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public final String getPageId() {
        return this.pageId;
    }

    public final void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setType(TrackType type) {
    }

    /**
     * The parent and child links are set independently; neither setter updates the other event's
     * link, so callers that want a two-way chain must set both sides.
     */
    public final void setParent(TrackEvent parent) {
        this.parent = parent;
    }

    public final void setChild(TrackEvent child) {
        this.child = child;
    }
}
