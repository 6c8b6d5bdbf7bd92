/*
 * Follows the foreground activity and its visible, trackable fragment as the current page, and
 * reports page enter, leave, show and hide and page timing to the shared TraceRecorder. onShow and
 * onHide record the resumed activity and post a delayed update message. When that message runs on
 * the main looper, it resolves the page and ends the old one before beginning the new one. onEnter
 * also schedules a pause message after the session timeout, and onEnter or onLeave cancels any
 * pending one. If the pause message fires, firstStart becomes true, so the next onLeave reports
 * background and session end instead of a plain page leave.
 */
package com.valtarel.tracker.tracer.analyze

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.event.TraceRecorder
import com.valtarel.tracker.tracer.util.FragmentVisibility
import com.valtarel.tracker.tracer.util.Logger
import com.fenreto.i.Pas
import page.track.annotation.IgnorePage
import page.track.annotation.PageName
import page.track.annotation.TrackPage
import java.lang.ref.WeakReference

internal class DataAnalyzeImpl : ActivityListener {
    /**
     * Message codes that let the one handler tell a pause message from a page-update message.
     */
    private val pauseMessageWhat = 96172
    private val updateMessageWhat = 96173
    private val tracker = TraceRecorder.getInstance()
    /**
     * The activity between onShow and onHide, held weakly so tracking does not keep it alive.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * The page most recently begun, either an Activity or a fragment, compared on each update to
     * detect a change.
     */
    private var pageRef: WeakReference<Any>? = null
    private val tag = "DataAnalyzeImpl"
    /**
     * Shared by both naming methods, so each class is resolved only once.
     */
    private val classNameCache = HashMap<Class<*>, String>()
    /**
     * Keyed by page name. A name present here marks a page as begun and not yet ended.
     */
    private val startTimeMap: HashMap<String, Long> = HashMap()
    private val startElapsedTimeMap: HashMap<String, Long> = HashMap()
    /**
     * Starts true, so the very first onLeave reports a session end.
     */
    private var firstStart = true

    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            pauseMessageWhat -> {
                firstStart = true
                tracker.onEvent(msg.obj as String)
                flush()
                // Runs only when sessionTimeout passes after onEnter with no later onEnter or
                // onLeave to cancel it.
                Tracer.getInstance().resetLaunchState()
            }
            updateMessageWhat -> handleUpdateActiveFragment()
        }
        return@Callback true
    })

    override fun onShow(activity: Activity) {
        // A repeated resume of the same activity is ignored, so it does not trigger a second page
        // update.
        if (activityRef?.get() == activity) {
            Logger.debug(tag, "Same resumed activity,$activity")
            return
        }
        activityRef = WeakReference(activity)
        updateActivePage(activity, "onActivityResume")
    }

    override fun onHide(activity: Activity) {
        // A pause from an activity other than the tracked one is ignored and leaves activityRef
        // untouched.
        if (activityRef?.get() != activity) {
            Logger.debug(tag, "Non-resumed activity paused,$activity")
            return
        }
        activityRef = null
        updateActivePage(activity, "onActivityPause")
    }

    override fun onLeave(activity: Activity) {
        // Cancels any pending timeout, so pausing the session only happens after an uninterrupted
        // wait.
        handler.removeMessages(pauseMessageWhat)
        if (firstStart) {
            tracker.onBackground()
            firstStart = false
            tracker.onSessionEnd(getPageName(activity.javaClass))
        } else {
            tracker.onPageLeave(getPageName(activity.javaClass))
        }
    }

    override fun onEnter(activity: Activity) {
        tracker.onPageEnter(getPageName(activity.javaClass))
        handler.removeMessages(pauseMessageWhat)
        handler.obtainMessage(pauseMessageWhat).apply {
            obj = getPageName(activity.javaClass)
            // For example, with a sessionTimeout of 30000, the pause path runs only if 30 s pass
            // with no onEnter or onLeave.
            handler.sendMessageDelayed(this, Tracer.getInstance().sessionTimeout)
        }
    }

    fun flush() {
        tracker.onForeground()
    }

    private fun handleUpdateActiveFragment() {
        val activity = activityRef?.get()
        // A visible trackable fragment wins, and the activity itself is the page only when no such
        // fragment is found.
        val newPage: Any? = findActiveFragment(activity) ?: activity
        val oldPage = pageRef?.get()
        Logger.info(tag, "HandleUpdateActivePage, old: $oldPage, new: $newPage")
        newPage?.let {
            // Set only while empty, so it keeps the name of the first page ever resolved.
            if (Tracer.getInstance().sourcePage == null) {
                Tracer.getInstance().sourcePage = getPageNameOrEmpty(it.javaClass)
            }
        }
        if (newPage != oldPage) {
            if (oldPage != null) {
                if (oldPage is Activity) {
                    endPage(getPageNameOrEmpty(oldPage.javaClass), Pas.Page.ACTIVITY)
                } else if (oldPage is Fragment || oldPage is android.app.Fragment) {
                    endPage(getPageNameOrEmpty(oldPage.javaClass), Pas.Page.FULL_SCREEN_FRAGMENT)
                } else {
                    Logger.debug(tag, "Invalid page object $oldPage")
                }
            }
            newPage?.let { beginPage(getPageNameOrEmpty(it.javaClass)) }
            // Stored even when null, so the next non-null page counts as a change with nothing to
            // end.
            pageRef = WeakReference(newPage)
        }
    }

    /** 恢复时延迟较短，其余情况延迟稍长后再刷新当前页面 */
    private fun updateActivePage(data: Any?, reason: String) {
        Logger.error(tag, "updateActivePage, reason: $reason, data:$data")
        handler.removeMessages(updateMessageWhat)
        handler.sendEmptyMessageDelayed(updateMessageWhat, if (reason.contains("Resume")) 35L else 100)
    }

    private fun findActiveFragment(activity: Activity?): Fragment? {
        // Activities that are not a FragmentActivity have no support fragments, so null makes the
        // activity the page.
        val fa: FragmentActivity = activity?.takeIf { it is FragmentActivity } as? FragmentActivity ?: return null
        val fm = fa.supportFragmentManager
        val fragments = mutableListOf<Fragment>()
        fm.fragments.forEach {
            if (isFragmentVisible(it)) {
                fragments.add(it)
                Logger.debug(tag, "Active Fragment View:$it")
            }
        }
        // With two or more visible fragments, the view tree decides which one owns the deepest
        // match. With none, the result is null.
        if (fragments.size >= 2) {
            return findFragmentInView(fa.window.decorView.rootView, fragments)
        } else if (fragments.size == 1) {
            return fragments[0]
        }
        return null
    }

    private fun findFragmentInView(view: View?, fragments: List<Fragment>): Fragment? {
        view ?: return null
        // Checks the view itself first and then recurses into its children from last to first,
        // returning the first match found.
        val fragment = findFragmentByView(view, fragments) ?: if (view !is ViewGroup) {
            null
        } else {
            var fragment: Fragment? = null
            for (i in view.childCount - 1 downTo 0) {
                fragment = findFragmentInView(view.getChildAt(i), fragments)
                fragment ?: continue
                break
            }
            fragment
        }
        return fragment
    }

    private fun findFragmentByView(view: View, fragments: List<Fragment>): Fragment? {
        return fragments.find { it.view == view }
    }

    private fun isFragmentVisible(fragment: Fragment?): Boolean {
        val parent = fragment?.parentFragment
        // A top-level fragment counts its parent as visible. A nested one needs its parent to pass
        // both the hint check and the visibility check.
        val parentVisible = if (parent == null || parent.userVisibleHint && FragmentVisibility.isFragmentVisible(parent)) 1 else 0
        return (fragment != null && fragment.isResumed && isTrackableFragment(fragment)
                && FragmentVisibility.isFragmentVisible(fragment)
                && fragment.userVisibleHint && parentVisible == 1)
    }

    private fun isTrackableFragment(fragment: Fragment?): Boolean {
        val fragmentName = fragment?.javaClass?.name
        // Glide's internal request-manager fragment is excluded by its exact class name.
        if ("com.bumptech.glide.manager.SupportRequestManagerFragment" == fragmentName) {
            return false
        }
        // Annotations are checked in order. PageName wins over IgnorePage, IgnorePage wins over
        // TrackPage, and an unannotated fragment is not tracked.
        return when {
            fragment?.javaClass?.isAnnotationPresent(PageName::class.java) == true -> {
                true
            }
            fragment?.javaClass?.isAnnotationPresent(IgnorePage::class.java) == true -> {
                false
            }
            fragment?.javaClass?.isAnnotationPresent(TrackPage::class.java) == true -> {
                true
            }
            else -> {
                false
            }
        }
    }

    private fun beginPage(name: String) {
        // A second begin for a page that is already begun is ignored, which keeps the first start
        // times.
        if (!startTimeMap.containsKey(name)) {
            startTimeMap[name] = System.currentTimeMillis()
            startElapsedTimeMap[name] = SystemClock.elapsedRealtime()
            tracker.onPageShow(name, null, null, null)
        }
    }

    private fun endPage(name: String, type: Pas.Page) {
        // Ends only pages that were begun: it reports hide and then the timed event, and removes
        // the start time so the page can begin again.
        if (startTimeMap.containsKey(name) && startElapsedTimeMap.containsKey(name)) {
            tracker.onPageHide(name, null, null, null)
            val startTime = startTimeMap[name]!!
            val startElapsedTime = startElapsedTimeMap[name]!!
            tracker.createEvent(name, startTime, startElapsedTime, null, type)
            startTimeMap.remove(name)
        }
    }

    /** 页面名：优先取注解中的名称，否则取类名最后一段，结果缓存 */
    private fun getPageNameOrEmpty(c: Class<*>?): String {
        // A null class yields an empty name.
        c ?: return ""
        return classNameCache[c] ?: run {
            var name: String
            val pageName = c.getAnnotation(PageName::class.java)
            // An empty annotation name falls through to naming by class.
            if (pageName != null && pageName.name.isNotEmpty()) {
                classNameCache[c] = pageName.name
                return pageName.name
            }
            val classNameString = c.canonicalName
            // For example, "com.example.ui.HomeFragment" splits into five segments, and the last
            // non-empty one gives "HomeFragment". A name with a single segment keeps the full
            // canonical name.
            val classNameArray = classNameString.split("\\.".toRegex()).toTypedArray()
            val simpleNameArray = mutableListOf<String>()
            for (i in classNameArray.indices.reversed()) {
                if (classNameArray[i].isNotEmpty()) {
                    simpleNameArray.addAll(classNameArray.slice(0..i))
                    break
                }
            }
            if (simpleNameArray.size > 1) {
                name = simpleNameArray[simpleNameArray.size - 1]
            } else {
                name = c.canonicalName
            }
            classNameCache[c] = name
            name
        }
    }

    /**
     * Applies the same naming rules to a non-null class and shares the same cache.
     */
    private fun getPageName(c: Class<*>): String {
        return classNameCache[c] ?: run {
            var name: String
            val pageName = c.getAnnotation(PageName::class.java)
            if (pageName != null && pageName.name.isNotEmpty()) {
                classNameCache[c] = pageName.name
                return pageName.name
            }
            val classNameString = c.canonicalName
            val classNameArray = classNameString.split("\\.".toRegex()).toTypedArray()
            val simpleNameArray = mutableListOf<String>()
            for (i in classNameArray.indices.reversed()) {
                if (classNameArray[i].isNotEmpty()) {
                    simpleNameArray.addAll(classNameArray.slice(0..i))
                    break
                }
            }
            if (simpleNameArray.size > 1) {
                name = simpleNameArray[simpleNameArray.size - 1]
            } else {
                name = c.canonicalName
            }
            classNameCache[c] = name
            name
        }
    }
}
