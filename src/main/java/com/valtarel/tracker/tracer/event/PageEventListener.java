/*
 * Page callbacks: enter, show, hide and leave; clicks identified by path and element; generic
 * events by id; and session end with a reason.
 */
package com.valtarel.tracker.tracer.event;

import androidx.annotation.Nullable;

public interface PageEventListener 
{
	void onClick(String path, String elementType, String elementName);

    void onPageEnter(String pageName);

	void onSessionEnd(String reason);

    void onPageShow(String page, @Nullable String elementType, @Nullable String elementName, String targetId);

    void onEvent(String eventId);

    void onPageHide(String page, @Nullable String elementType, @Nullable String elementName, String targetId);

    void onPageLeave(String page);


}
