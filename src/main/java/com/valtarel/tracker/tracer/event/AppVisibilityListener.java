/*
 * Callbacks for the app moving to the foreground or the background.
 */
package com.valtarel.tracker.tracer.event;

public interface AppVisibilityListener 
{
	void onForeground();
	
    void onBackground();

    
}
