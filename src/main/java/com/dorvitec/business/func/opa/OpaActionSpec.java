package com.dorvitec.business.func.opa;

import com.fenreto.e.ActStatus;

/** What an OPA push's click action does, and how the click is recorded. */
public interface OpaActionSpec {
    /** The click record's info, or null when the action records nothing specific. */
    ActStatus.Info getActStatusInfo();

    /** Opens the action's target. */
    void run(String actionUrl);
}
