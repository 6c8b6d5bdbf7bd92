package com.fenreto.i;

/** How the app's current session was started (sent as the records' origin). */
public enum Ori {
    ICON_LAUNCH, NOTIFICATION_LAUNCH, ONGOING_NOTIFICATION_LAUNCH, PUSH_NOTIFICATION_LAUNCH,
    OUTER_POPUP_LAUNCH, RESUME
}
