/*
 * Mutable node for one trace event, holding page and event names, a millisecond timestamp, a
 * launch Ori, and links to the previous and next events. setPrevious and setNext change only this
 * node, so a two-way chain needs both sides set, for example a.setNext(b) and b.setPrevious(a).
 * The remaining getters return whatever was last set, and null before that.
 */
package com.valtarel.tracker.tracer.model;

import com.fenreto.i.Ori;
import com.fenreto.i.Pas;

public class TraceEvent 
{
    private String pageName;
    private String eventName;
    private long timestamp;
    private TraceEvent previous;
    private TraceEvent next;
    private Ori launchOri;

    /** A node is stamped with the time it is created; setTimestamp may move it. */
    public TraceEvent() {
        this.timestamp = System.currentTimeMillis();
    }

    public final String getPageName() {
        return pageName;
    }

    public final void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public final String getEventName() {
        return eventName;
    }

    public final void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final TraceEvent getPrevious() {
        return previous;
    }

    public final void setPrevious(TraceEvent previous) {
        this.previous = previous;
    }

    public final TraceEvent getNext() {
        return next;
    }

    public final void setNext(TraceEvent next) {
        this.next = next;
    }

    public final Ori getLaunchOri() {
        return launchOri;
    }

    public final void setLaunchOri(Ori launchOri) {
        this.launchOri = launchOri;
    }

    public final void applyPasState(Pas pas) {
    }
}
