/*
 * Builds a string path for a view by walking up its parents toward the window root. At each level
 * it records the view's class, its position in the parent and its resource entry name. Positions
 * come from the adapter for AdapterView and RecyclerView, from reflective reads of ViewPager's
 * page list for pagers, and otherwise from the view's rank among same-type siblings with the same
 * id name. Pager lookups record the current page's fragment in a static cache. Later walks replace
 * a view's usual segment with that fragment's class name when the view's hash matches.
 */
package com.cloud.autotrack.tracer.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPathBuilder {
    /**
     * Maps a fragment's hash code to a pair of its root view's hash code and its simple class
     * name. getPagerPosition adds entries and nothing here removes them.
     */
    private final static Map<Integer, Pair<Integer, String>> fragmentCache = new HashMap<>();

    @NonNull
    public static String getViewPath(View view) {
        // A null view yields an empty string, not "MainWindow".
        if (view == null) {
            return "";
        }
        ViewParent parent = view.getParent();
        StringBuilder path = new StringBuilder();

        // The walk climbs while the parent is a ViewGroup, so it ends at the top of the hierarchy
        // unless the content container breaks out first.
        while (parent instanceof ViewGroup) {
            final String position;
            if (parent instanceof AdapterView) {
                position = getAdapterPosition(view, (AdapterView) parent);
            }   else if (parent instanceof RecyclerView) {
                position = getRecyclerPosition(view, (RecyclerView) parent);
            } else if (parent instanceof ViewPager) {
                position = getPagerPosition(view, (ViewPager) parent);
            } else {
                int index = getChildIndex(view, (ViewGroup) parent);
                if (index == -1) {
                    // A child not found among its matching siblings is marked "[-]" rather than
                    // with a number.
                    position = "[-]";
                } else {
                    position = "[" + index + "]";
                }
            }

            String fragmentName = getCachedFragmentName(view, position);
            if (fragmentName.isEmpty()) {
                // Segments are prepended, so the path reads from the root down. An example segment
                // is "/TextView[0]#title", or "/TextView[0]#null" when the view has no id.
                path.insert(0, "/" + view.getClass().getSimpleName() + position + "#" + getResourceName(view.getContext(), view.getId()));
                // Stopping at android.R.id.content keeps the window decoration above the app's
                // content out of the path.
                if (view.getId() == android.R.id.content) {
                    break;
                }
            } else {
                // A cached fragment name replaces this level's segment, and the content-id stop is
                // not checked on this branch, so the walk simply continues upward.
                path.insert(0, fragmentName);
            }
            view = (View) parent;
            parent = view.getParent();
        }

        // Example result shape:
        // "MainWindow/FrameLayout[0]#content/LinearLayout[0]#root/TextView[1]#title".
        path.insert(0, "MainWindow");

        return path.toString();
    }

    /**
     * Counts only siblings of the same class or a subclass that also have the same id name, so the
     * index is the child's rank among look-alikes. A child without an id name always gets 0, and
     * -1 means the child was not reached.
     */
    private static int getChildIndex(@NonNull View child, @NonNull ViewGroup parent) {
        String viewId = getResourceName(child.getContext(), child.getId());
        if (TextUtils.isEmpty(viewId)) {
            return 0;
        }
        int index = 0;
        int count = parent.getChildCount();
        for (int i = 0; i <= count; i++) {
            View view = parent.getChildAt(i);
            if (!isSameViewType(child, view)) {
                continue;
            }
            if (!TextUtils.equals(viewId, getResourceName(view.getContext(), view.getId()))) {
                continue;
            }
            // Example: a child that is the third matching TextView with id name "item" returns 2.
            if (view == child) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * True when c2's class or any superclass has c1's canonical name. The climb stops at Object,
     * or at a class with no canonical name such as an anonymous or local class.
     */
    private static boolean isSameViewType(View c1, View c2) {
        String canonicalName = c1.getClass().getCanonicalName();
        if (c2 == null) {
            return false;
        }
        Class<?> class2 = c2.getClass();
        while (class2.getCanonicalName() != null) {
            if (TextUtils.equals(class2.getCanonicalName(), canonicalName)) {
                return true;
            }
            if (Object.class.equals(class2)) {
                break;
            }
            class2 = class2.getSuperclass();
        }
        return false;
    }

    /**
     * Returns only the entry part of the resource name, such as "title" for R.id.title. NO_ID, or
     * an id the resources cannot resolve, gives null.
     */
    public static String getResourceName(Context context, int resId) {
        if (resId == View.NO_ID) {
            return null;
        }
        String resourceName = null;
        try {
            resourceName = context.getResources().getResourceEntryName(resId);
        } catch (Exception e) {
        }
        return resourceName;
    }

    /**
     * Same lookup as getResourceName, but reads the id from the view itself.
     */
    private static String getViewIdName(Context context, View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        String idName = null;
        try {
            idName = context.getResources().getResourceEntryName(id);
        } catch (Exception e) {
        }
        return idName;
    }

    /**
     * Scans the cache linearly for an entry whose stored root-view hash equals this view's hash.
     * On a match it returns "/" + the fragment's class name + position, such as
     * "/HomeFragment[1]", and otherwise an empty string.
     */
    @NonNull
    private static String getCachedFragmentName(View view, String viewPositionInParent) {
        StringBuilder stringBuilder;
        stringBuilder = new StringBuilder();

        for (Map.Entry<Integer, Pair<Integer, String>> entry : fragmentCache.entrySet()) {
            int viewHashCode = entry.getValue().first;
            String name = entry.getValue().second;
            if (viewHashCode == view.hashCode()) {
                stringBuilder.append("/")
                        .append(name)
                        .append(viewPositionInParent);
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Uses the position the AdapterView reports for the view, such as "[3]"; a view not found
     * gives AdapterView.INVALID_POSITION, shown as "[-1]".
     */
    private static String getAdapterPosition(View view, @NonNull AdapterView adapterView) {
        int position = adapterView.getPositionForView(view);
        boolean isExpandable = adapterView instanceof ExpandableListView;
        return "[" + position + "]";
    }

    private static String getRecyclerPosition(View view, RecyclerView recyclerView) {
        // A view with no adapter position gives RecyclerView.NO_POSITION, shown as "[-1]".
        int position = recyclerView.getChildAdapterPosition(view);
        return "[" + position + "]";
    }

    /**
     * Reads ViewPager's page list through reflection and returns the current page's position if
     * that page's object owns this view, otherwise "[-1]". Any reflection failure returns an empty
     * string, so the segment then carries no position.
     */
    private static String getPagerPosition(View view, ViewPager viewPager) {
        // The reflector is set up lazily on first use; if setup fails, position stays -1 and
        // "[-1]" is returned.
        if (!ViewPagerReflector.getInstance().isInitialized()) {
            ViewPagerReflector.getInstance().init();
        }
        int position = -1;
        if (ViewPagerReflector.getInstance().isInitialized()) {
            List mItems = null;
            try  {
                mItems = (List) ViewPagerReflector.getInstance().getItemsField().get(viewPager);
            } catch (Exception e) {
                return "";
            }
            int currentPosition = viewPager.getCurrentItem();
            boolean found = false;
            for (Object obj: mItems) {
                try {
                    position = (int) ViewPagerReflector.getInstance().getPositionField().get(obj);
                    // Only the item at getCurrentItem() is checked, so a view on any other loaded
                    // page ends with -1.
                    if (position == currentPosition) {
                        Object fragmentObj = ViewPagerReflector.getInstance().getObjectField().get(obj);
                        // The adapter decides whether this view belongs to the page object held in
                        // the item.
                        if (viewPager.getAdapter().isViewFromObject(view, fragmentObj)) {
                            if (fragmentObj instanceof Fragment) {
                                // Storing the fragment's root-view hash lets getCachedFragmentName
                                // substitute the fragment's class name when a later walk reaches
                                // that root view.
                                int viewHashCode = ((Fragment) fragmentObj).getView().hashCode();
                                fragmentCache.put(fragmentObj.hashCode(), new Pair(viewHashCode, fragmentObj.getClass().getSimpleName()));
                            } else if (fragmentObj instanceof android.app.Fragment) {
                                int viewHashCode = ((android.app.Fragment) fragmentObj).getView().hashCode();
                                fragmentCache.put(fragmentObj.hashCode(), new Pair(viewHashCode, fragmentObj.getClass().getSimpleName()));
                            }
                            found = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    return "";
                }
            }
            // Without this reset, position would still hold the last item position read in the
            // loop.
            if (!found) {
                // no page item holds this view
                position = -1;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[").append(position).append("]");
        return stringBuilder.toString();
    }
}
