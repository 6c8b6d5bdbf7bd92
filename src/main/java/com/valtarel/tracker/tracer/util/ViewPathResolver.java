/*
 * Builds a text path for a view, walking from the view up through its ViewGroup parents. Each
 * level puts a segment "/SimpleClassName[index]#resourceName" in front. The index comes from the
 * parent: adapter position for AdapterView and RecyclerView, current page for ViewPager, otherwise
 * rank among like siblings. Pages found in a ViewPager go into a static cache, and a view matching
 * a cached page is written as "/FragmentName[index]" instead. The walk ends at the android content
 * view or the first non-ViewGroup parent, and the result is prefixed with "MainWindow".
 */
package com.valtarel.tracker.tracer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewPathResolver
{
    @NonNull
    public static String getViewPath(View arg) 
    {
        if (arg == null) {
            return "";
        }
        
        // The loop tests the parent, so a view with no ViewGroup parent adds no segment and the
        // result is just "MainWindow".
        ViewParent parent = arg.getParent();
        StringBuilder sb = new StringBuilder();
        // 自己也要记录进来，所以在循环里拼接路径
        while (parent instanceof ViewGroup) 
        {
            String current = "";
            if (parent instanceof AdapterView) {
                current = getAdapterPosition(arg, (AdapterView)parent);
            } 
            else if (parent instanceof RecyclerView) {
                current = getRecyclerPosition(arg, (RecyclerView)parent);
            } 
            else if (parent instanceof ViewPager) {
            	current = getPagerPosition(arg, (ViewPager)parent);
            } 
            else {
                // Example: the third of three Buttons with id "ok" under one LinearLayout gives
                // "[2]".
                int index = indexInParent(arg, (ViewGroup)parent);
                if (index == -1) {
                    current = "[-]";
                } else {
                    current = "[" + index + "]";
                }
            }
            
            // Non-empty only when this view is the root view of a ViewPager fragment seen earlier
            // by getPagerPosition.
            String cachedPath = getCachedPath(arg, current);
            if (cachedPath.isEmpty()) {
            	String id = getResourceName(arg.getContext(), arg.getId());
                // A view without a resource name gets "#null", because concatenating a null String
                // gives "null".
                sb.insert(0, '/' + arg.getClass().getSimpleName() + current + '#' + id);

                // 资源名为 android:id/content 时停止向上查找
                if (arg.getId() == android.R.id.content) {
                    break;
                }
            } else {
            	// A cached segment skips the content-id check, so the walk continues past it.
            	sb.insert(0, cachedPath);
            }
            
            // Moves up one level: the parent becomes the view whose segment is built next, and its
            // own parent supplies that segment's index.
            arg = (View)parent;
            parent = parent.getParent();
        }
        
        // Segments were inserted at the front, so the path reads from the outermost ancestor down
        // to the view.
        return sb.insert(0, "MainWindow").toString();
    }
    
    /**
     * Returns the view's rank among siblings of its class (or a subclass) that share its resource
     * name. It returns 0 when the view has no name and -1 when the view is not found.
     */
    private static int indexInParent(@NonNull View view, @NonNull ViewGroup group) 
    {
        String id = getResourceName(view.getContext(), view.getId());
        if (TextUtils.isEmpty(id)) {
            return 0;
        }
        
        int count = 0;
        int result = -1;
        int index = 0;

        // The bound includes childCount. getChildAt returns null there and isSameClass rejects
        // null, so the extra step adds nothing.
        for (int total = group.getChildCount(); index <= total; ++index) {
            View current = group.getChildAt(index);
            if (isSameClass(view, current)) {
            	String siblingId = getResourceName(current.getContext(), current.getId());
                if (TextUtils.equals(id, siblingId)) {
                    if (current == view) {
                        result = count;
                        break;
                    }

                    ++count;
                }
            }
        }
        return result;
    }
    
    /**
     * True when sub's class, or one of its superclasses, has the same canonical name as view's
     * class.
     */
    private static boolean isSameClass(View view, View sub) 
    {
        String canonicalName = view.getClass().getCanonicalName();
        if (sub == null) {
            return false;
        } 
        
        else {
            // The walk stops at a class with no canonical name, such as an anonymous class, so an
            // anonymous sibling never matches.
            for (Class clazz = sub.getClass(); clazz.getCanonicalName() != null; clazz = clazz.getSuperclass()) {
            	String name = clazz.getCanonicalName();
                if (TextUtils.equals(name, canonicalName)) {
                    return true;
                }

                if (Object.class.equals(clazz)) {
                    return false;
                }
            }

            return false;
        }
    }
    
    @Nullable
    public static String getResourceName(Context context, int id) 
    {
        // -1 is View.NO_ID. A missing resource throws inside getResourceEntryName, which also
        // yields null.
        if (id == -1) {
            return null;
        } else {
            try {
                return context.getResources().getResourceEntryName(id);
            } catch (Exception e) {
                return null;
            }
        }
    }
    
    private static String getViewResourceName(Context context, View view) 
    {
        int id = view.getId();
        if (id == -1) {
            return null;
        } else {
            try {
                return context.getResources().getResourceEntryName(id);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Maps a fragment's hashCode to its root view's hashCode and the fragment's simple class name.
     * Entries are added only by getPagerPosition.
     */
    private static final Map<Integer, Pair<Integer, String>> pathCache = new HashMap<>();

    @NonNull
    private static String getCachedPath(View arg, String param) 
    {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Integer, Pair<Integer, String>> entry : pathCache.entrySet()) {
            int index = entry.getValue().first;
            String name = entry.getValue().second;
            // Matches on the stored root-view hash, not on the key. The first match gives "/Name"
            // plus the parent-derived index.
            if (index == arg.hashCode()) {
                sb.append("/");
                sb.append(name);
                sb.append(param);
                break;
            }
        }
        return sb.toString();
    }
    
    @NonNull
    private static String getAdapterPosition(View view, @NonNull AdapterView adapter) 
    {
        // getPositionForView gives -1 when the view is not in the list, which produces "[-1]".
        int position = adapter.getPositionForView(view);
        boolean isExpandable = adapter instanceof ExpandableListView;
        return "[" + position + "]";
    }
    
    private static String getRecyclerPosition(View arg0, RecyclerView list) {
        // The parent-walk guarantees arg0 is a direct child. -1 comes back when the adapter
        // position is unknown, which produces "[-1]".
        int position = list.getChildAdapterPosition(arg0);
        return "[" + position + "]";
    }
    
    /**
     * Returns "[position]" for the current page when that page owns the view. It returns "[-1]"
     * when reflection is unavailable or no current page matches. It returns "" when reflection or
     * a call on the pager throws, for example with a null adapter or a null fragment view.
     */
    private static String getPagerPosition(View view, ViewPager pager) 
    {
        int position = -1;
        // Resolves the reflective fields on first use. If that fails, the method falls through to
        // "[-1]".
        if (!ViewPagerReflector.getInstance().isInitialized()) {
            ViewPagerReflector.getInstance().initReflection();
        }

        findItem:
        {
            if (ViewPagerReflector.getInstance().isInitialized()) {
                List items = null;

                try {
                    items = (List) ViewPagerReflector.getInstance().getItemsField().get(pager);
                } catch (Exception e) {
                    return "";
                }

                Object item;
                int current;
                Iterator iterator = items.iterator();

                while (true) {
                    if (!iterator.hasNext())
                        break findItem;

                    item = iterator.next();

                    try {
                        int itemPosition = (int) ViewPagerReflector.getInstance().getPositionField().get(item);
                        current = pager.getCurrentItem();
                        // Only the item at the current page is checked, so a view on an off-screen
                        // page gives "[-1]".
                        if (itemPosition == current) {
                            item = ViewPagerReflector.getInstance().getObjectField().get(item);
                            if (pager.getAdapter().isViewFromObject(view, item)) {
                                position = itemPosition;
                                // Both androidx and platform fragments are cached, so
                                // getCachedPath can later name this page's root view.
                                if (item instanceof Fragment) {
                                    int vHash = ((Fragment) item).getView().hashCode();
                                    pathCache.put(item.hashCode(), new Pair<>(vHash, item.getClass().getSimpleName()));
                                    break findItem;
                                }

                                if (item instanceof android.app.Fragment) {
                                    int vHash = ((android.app.Fragment) item).getView().hashCode();
                                    pathCache.put(item.hashCode(), new Pair<>(vHash, item.getClass().getSimpleName()));
                                }
                                break findItem;
                            }
                        }
                    } catch (Exception ex) {
                        return "";
                    }
                }
            }
        }
        return "[" + position + "]";
    }
}
