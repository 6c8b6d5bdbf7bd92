/*
 * Treats a fragment as visible only when it is added, not hidden, and has a root view whose
 * visibility is VISIBLE. A missing view counts as not visible.
 */
package com.cloud.autotrack.tracer.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class FragmentVisibilityUtil {

    public static boolean isFragmentVisible(@NonNull Fragment fragment) {
        if (!fragment.isAdded() || fragment.isHidden()) {
            return false;
        }

        View view = fragment.getView();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        return true;
    }
}
