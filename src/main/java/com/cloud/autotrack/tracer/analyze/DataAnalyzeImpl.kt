/*
 * Tracks which screen is in front, either an Activity or its visible Fragment, and turns page
 * changes into show, hide and duration events for DataCollectImpl. A main-thread handler acts on
 * two message codes: one marks an update in progress and ends the collector session for a page id,
 * and the other runs handleUpdateActivePage. That method picks the current page from the weakly
 * held activity, ends the previous page and starts the new one. Each page is keyed by the name
 * from resolvePageName. Start times stay in two maps until onPageEnd removes them to build the
 * event.
 */
package com.cloud.autotrack.tracer.analyze

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.cloud.autotrack.tracer.Tracer
import com.cloud.autotrack.tracer.collect.DataCollectImpl
import com.cloud.autotrack.tracer.view.FragmentVisibilityUtil
import com.cloud.autotrack.tracer.view.ViewLogger
import com.cloud.typedef.TrackType
import track.page.annotation.EnableTrack
import track.page.annotation.IgnoreTrack
import track.page.annotation.TrackPage
import java.lang.ref.WeakReference

/**
 * 数据管理器
 */
class DataAnalyzeImpl {

    /**
     * These are the message what values the handler dispatches on.
     */
    private val msgStart = 96172

    private val msgUpdatePage = 96173

    private val tag = "DataAnalyzeImpl"

    /**
     * Caches each class's resolved page name, so the annotation lookup and name splitting run once
     * per class.
     */
    private val classToName: HashMap<Class<*>, String> by lazy {
        HashMap<Class<*>, String>()
    }

    /**
     * Holds the wall-clock start time for each page name. An entry means the page has started and
     * has not yet ended.
     */
    private val startTimeMap: HashMap<String, Long> by lazy {
        HashMap<String, Long>()
    }

    /**
     * Holds the elapsed-realtime start for each page name, kept beside startTimeMap because
     * onPageEnd needs both.
     */
    private val startElapsedTimeMap: HashMap<String, Long> by lazy {
        HashMap<String, Long>()
    }

    /**
     * 用于保持页面切换的
     */
    private val handler: Handler by lazy {
        // The handler is bound to the main looper, so both messages run on the UI thread, where
        // fragment and view state is read.
        Handler(Looper.getMainLooper()) { message ->
            val what = message.what
            if (what == msgStart) {
                pageUpdating = true
                // This cast throws if a msgStart message carries anything other than a String.
                val pageId = message.obj as String
                collectMgr.onSessionEnd(pageId)
            }

            //当前页面更新
            if (what == msgUpdatePage) {
                handleUpdateActivePage()
            }
            // Returning true marks every message as handled.
            true
        }
    }

    /**
     * 当前页面是否在更新
     */
    private var pageUpdating = false

    /**
     * 当前页面Activity
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * 当前页面 (Activity 或 Fragment)
     */
    private var pageRef: WeakReference<Any?>? = null

    private val collectMgr: DataCollectImpl by lazy {
        DataCollectImpl.getInstance()
    }


    /**
     * 更新当前检测到的页面
     */
    private fun handleUpdateActivePage() {
        // activityRef is weak, so if the activity is gone, argsPage becomes null and the old page
        // is only ended.
        val activity = activityRef?.get()
        var argsPage: Any? = activity

        // A visible fragment replaces the activity as the page; otherwise the activity itself
        // counts.
        val activeFragment = findActiveFragment(activity) { fragment -> isActiveFragment(fragment) }
        if (activeFragment != null) {
            argsPage = activeFragment
        }

        val oldReference = pageRef?.get()
        ViewLogger.info(tag, "HandleUpdateActivePage, old: $oldReference, new: $argsPage")


        if (argsPage != null) {
            val tracer = Tracer.getInstance()
            tracer.getSessionId()
        }

        // 如果两个窗口相同，那么不再处理，因为没有实质性变化
        if (argsPage == oldReference) {
            return
        }

        // 结束旧页面
        if (oldReference != null) {
            // The page type recorded on end depends on the kind of the old object. Both AndroidX
            // and framework fragments count as full-screen fragments.
            if (oldReference is Activity) {
                onPageEnd(resolvePageName(oldReference.javaClass), TrackType.Page.ACTIVITY)
            } else if (oldReference is Fragment || oldReference is android.app.Fragment) {
                onPageEnd(resolvePageName(oldReference.javaClass), TrackType.Page.FULL_SCREEN_FRAGMENT)
            } else {
                ViewLogger.debug(tag, "Invalid page object $oldReference")
            }
        }

        // 开始新页面
        if (argsPage != null) {
            // A start uses only the name, so two objects of the same class share one timing entry.
            onPageStart(resolvePageName(argsPage.javaClass))
        }

        // 保存新页面
        pageRef = WeakReference(argsPage)
    }

    /**
     * 从Activity中找到当前活动的Fragment
     */
    @Suppress("DEPRECATION")
    private fun findActiveFragment(
        activityReference: Activity?,
        searcher: (candidate: Fragment) -> Boolean
    ): Fragment? {
        // Only a FragmentActivity exposes the support fragment manager, so other activities yield
        // no fragment.
        if (activityReference !is FragmentActivity) {
            return null
        }

        val fragmentManager = activityReference.supportFragmentManager
        val candidateFragments = mutableListOf<Fragment>()

        // Only fragments held directly by this manager are checked; their child fragments are not
        // searched.
        fragmentManager.fragments.forEach { fragment ->
            if (searcher(fragment)) {
                candidateFragments.add(fragment)
                ViewLogger.debug(tag, "Active Fragment View:$fragment")
            }
        }

        // With two or more candidates, the view tree decides, and the first candidate whose view
        // is met in the search wins. For example, if A and B are both visible and B's view is the
        // later child of a shared container, B is returned. If no candidate view is found, the
        // result is null.
        if (candidateFragments.size >= 2) {
            val rootView = activityReference.window.decorView.rootView
            return findActiveFragmentInView(rootView) { viewToFind ->
                candidateFragments.firstOrNull { it.view == viewToFind }
            }
        } else if (candidateFragments.size == 1) {
            return candidateFragments[0]
        }

        return null
    }

    /**
     * 查找在视图 Viewer 中活动的 Fragment, 只处理 AndroidX Fragment
     */
    private fun findActiveFragmentInView(
        viewer: View?,
        activeFinder: (finder: View) -> Fragment?
    ): Fragment? {
        if (viewer == null) {
            return null
        } else {
            var fragment = activeFinder(viewer)
            if (fragment != null) {
                return fragment
            } else if (viewer is ViewGroup) {
                // Children are visited from last to first, so views drawn on top are tried before
                // those beneath them. With no children, idx starts at -1, getChildAt(-1) returns
                // null, and the one pass yields null.
                var idx = viewer.childCount - 1

                do {
                    fragment = findActiveFragmentInView(viewer.getChildAt(idx), activeFinder)
                    if (fragment != null) {
                        return fragment
                    }

                    --idx
                } while (idx >= 0)
            }
        }

        return null
    }

    /**
     * 是否是当前可见的 Fragment
     */
    private fun isActiveFragment(fragment: Fragment?): Boolean {
        if (fragment == null) {
            return false
        }

        // A nested fragment counts only if its parent is also user-visible; top-level fragments
        // skip this check.
        val parentFragment = fragment.parentFragment
        val parentVisibleToUser =
            parentFragment == null || parentFragment.userVisibleHint && FragmentVisibilityUtil.isFragmentVisible(
                parentFragment
            )
        return fragment.isResumed && isTrackable(fragment) && FragmentVisibilityUtil.isFragmentVisible(
            fragment
        ) && fragment.userVisibleHint && parentVisibleToUser
    }

    private fun isTrackable(fragment: Fragment?): Boolean {
        // Order matters here: TrackPage wins over IgnoreTrack, which wins over EnableTrack. A
        // fragment with none of these annotations is not tracked, and Glide's request-manager
        // fragment never is.
        return when {
            "com.bumptech.glide.manager.SupportRequestManagerFragment" == fragment?.javaClass?.name -> false
            fragment?.javaClass?.isAnnotationPresent(TrackPage::class.java) == true -> true
            fragment?.javaClass?.isAnnotationPresent(IgnoreTrack::class.java) == true -> false
            fragment?.javaClass?.isAnnotationPresent(EnableTrack::class.java) == true -> true
            else -> false
        }
    }

    private fun resolvePageName(clazz: Class<*>?): String {
        if (clazz == null) {
            return ""
        }

        var resolvedName: String
        if (classToName.containsKey(clazz)) {
            resolvedName = classToName[clazz]!!
        } else {
            // A non-empty TrackPage name is cached and returned directly, while an empty one falls
            // through to the class name.
            if (clazz.isAnnotationPresent(TrackPage::class.java)) {
                val annotation = clazz.getAnnotation(TrackPage::class.java)
                val pageName = annotation.name
                if (pageName.isNotEmpty()) {
                    classToName[clazz] = pageName
                    return pageName
                }
            }

            // Keeps the last dot-separated part after trailing empty parts are dropped. For
            // example, com.app.ui.HomeActivity gives HomeActivity, and the nested Outer.Inner
            // gives Inner.
            val name = clazz.getCanonicalName()
            var splitNames = name.split("\\.".toRegex())

            var realNameIdx = splitNames.size - 1

            while (realNameIdx >= 0 && splitNames[realNameIdx].isEmpty()) {
                realNameIdx--
            }

            splitNames = if (realNameIdx >= 0) splitNames.take(realNameIdx + 1) else emptyList()

            // A name with no dot, such as a class in the default package, is kept whole.
            resolvedName = if (splitNames.size > 1) splitNames.last() else clazz.canonicalName
            classToName[clazz] = resolvedName
        }

        return resolvedName
    }

    private fun onPageStart(pageName: String) {
        // A start is recorded only when the page has none pending; a repeated start keeps the
        // old times and skips onPageShow.
        if (!startTimeMap.containsKey(pageName)) {
            // A start is recorded only if no start is pending for the name.
            startTimeMap[pageName] = System.currentTimeMillis()
            startElapsedTimeMap[pageName] = SystemClock.elapsedRealtime()
            collectMgr.onPageShow(pageName)
        }
    }

    private fun onPageEnd(pageName: String, type: TrackType.Page) {
        // Only a page with recorded start times is ended. Removing both entries lets the next
        // start for that name be recorded, and createEvent receives the removed start times.
        if (startTimeMap.containsKey(pageName) && startElapsedTimeMap.containsKey(pageName)) {
            collectMgr.onPageHide(pageName)
            collectMgr.createEvent(pageName, startTimeMap.remove(pageName)!!, startElapsedTimeMap.remove(pageName)!!, null, type)
        }
    }

}
