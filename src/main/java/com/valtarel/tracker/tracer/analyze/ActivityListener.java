/*
 * Callbacks for an activity being shown, hidden, entered or left.
 */
package com.valtarel.tracker.tracer.analyze;

import android.app.Activity;

public interface ActivityListener
{
    void onShow(Activity activity);

    void onHide(Activity activity);

    void onLeave(Activity activity);

    void onEnter(Activity activity);
}
