/*
 * Treats a fragment as visible only if it is added, not hidden, and its root view exists with
 * visibility VISIBLE. Ancestor views are not checked.
 */
package com.valtarel.tracker.tracer.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class FragmentVisibility 
{
	public static boolean isFragmentVisible(@NonNull Fragment arg) 
	{
        boolean result = false;
        if (arg.isAdded() && !arg.isHidden()) {
            View v = arg.getView();
            if (v != null && v.getVisibility() == View.VISIBLE) {
                result = true;
            }
        }
        return result;
    }
}
