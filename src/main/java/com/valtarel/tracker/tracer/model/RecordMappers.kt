/*
 * Converts live trace objects into immutable records for output. Each mapper copies the trace's
 * fields and takes startPage from Tracer.instance.sourcePage. Where a record has an origin, the
 * mapper falls back to Tracer.instance.launchOri if the trace has no launchOri. For each record
 * built, the mapper calls IdGenerator and SessionStarter once to get gesid and session. The page
 * and event mappers also follow the next links forward to find a later PageTrace, whose pageName
 * becomes the record's targetId.
 */
package com.valtarel.tracker.tracer.model

import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.event.SessionStarter
import com.valtarel.tracker.tracer.util.IdGenerator
import com.valtarel.tracker.tracer.util.Logger
import com.fenreto.i.Pas
import com.fenreto.i.PageEndType

/**
 * Logs and returns null when the next PageTrace has the same pageName as this one. With no later
 * PageTrace, targetId is null; if this pageName is null too, the two compare equal, so that case
 * also returns null.
 */
internal fun PageTrace.toPageRecord(endType: PageEndType = PageEndType.PAGE_TRANSFOR): PageRecord? {
    // Stops at the first PageTrace reached through next; trace kinds in between are skipped.
    var from: TraceEvent? = this.next
    while (from != null) {
        if (from is PageTrace) {
            break
        }
        from = from.next
    }
    return if (this.pageName == from?.pageName) {
        Logger.error("Tracer", "id same")
        return null
    } else {
        PageRecord(
            recordId = this.pageName,
            type = Pas.PAGE,
            subType = Pas.Page.ACTIVITY,
            origin = (this.launchOri ?: Tracer.instance.launchOri),
            startPage = Tracer.instance.sourcePage,
            pageName = this.eventName,
            gesid = IdGenerator.nextGlobalEventId(),
            timeStamp = this.timestamp,
            session = SessionStarter.factory.nextSessionId(),
            endTime = this.endTime,
            startTime = this.startClock,
            duration = this.startElapsed - this.startTime,
            target = endType.name,
            targetId = from?.pageName,
            originName = this.referrer,
            originId = this.originId,
        )
    }
}

/**
 * The first PageTrace ahead whose eventName matches this event's is passed over once, and the walk
 * stops at the next PageTrace after that. For example, an event matching page P1 that is followed
 * by page P2 takes P2's pageName; if P2 comes first, it also takes P2's. With no stopping page,
 * targetId is null.
 */
internal fun EventTrace.toEventRecord(): PageEventRecord {
    var from: TraceEvent? = this.next
    var needSame = true
    while (from != null) {
        if (from is PageTrace) {
            if (from.eventName == this.eventName && needSame) {
                needSame = false
            } else break
        }
        from = from.next
    }
    return PageEventRecord(
        recordId = this.pageName,
        subType = this.eventType,
        origin = (this.launchOri ?: Tracer.instance.launchOri),
        startPage = Tracer.instance.sourcePage,
        pageName = this.eventName,
        gesid = IdGenerator.nextGlobalEventId(),
        timeStamp = this.timestamp,
        session = SessionStarter.factory.nextSessionId(),
        targetId = from?.pageName,
        originName = this.originName,
        originId = this.eventTarget
    )
}

/**
 * The ClickRecord defaults for type and subType, EVENT and CLICK, are left in place.
 */
internal fun ClickTrace.toClickRecord(): ClickRecord {
    return ClickRecord(
        id = this.pageName,
        origin = (this.launchOri ?: Tracer.instance.launchOri),
        startPage = Tracer.instance.sourcePage,
        name = this.eventName,
        gesid = IdGenerator.nextGlobalEventId(),
        timestamp = this.timestamp,
        session = SessionStarter.factory.nextSessionId(),
        xpathId = this.xpathId,
        pageId = this.pageId,
    )
}

internal fun NotificationTrace.toNotificationEventRecord(): NotificationEventRecord {
    return NotificationEventRecord(
        id = this.pageName,
        subType = this.eventType,
        startPage = Tracer.instance.sourcePage,
        name = this.eventName,
        gesid = IdGenerator.nextGlobalEventId(),
        timestamp = this.timestamp,
        session = SessionStarter.factory.nextSessionId(),
        pathId = this.xpathId,
    )
}

/**
 * Here origin is stored as the enum's name string, not the enum itself.
 */
internal fun EventMarker.toSessionEventRecord(): SessionEventRecord {
    return SessionEventRecord(
        recordId = this.pageName,
        subType = this.eventType,
        origin = (this.launchOri?.name ?: Tracer.instance.launchOri.name),
        startPage = Tracer.instance.sourcePage,
        gesid = IdGenerator.nextGlobalEventId(),
        timeStamp = this.timestamp,
        session = SessionStarter.factory.nextSessionId(),
        originName = this.originName
    )
}

internal fun AdTrace.toAdRecord(): AdRecord {
    return AdRecord(
        id = this.pageName,
        subType = this.adType,
        origin = (this.launchOri ?: Tracer.instance.launchOri),
        startPage = Tracer.instance.sourcePage,
        name = this.eventName,
        gesid = IdGenerator.nextGlobalEventId(),
        timestamp = this.timestamp,
        session = SessionStarter.factory.nextSessionId(),
        pageId = this.pageId,
        extId = this.extId,
    )
}
