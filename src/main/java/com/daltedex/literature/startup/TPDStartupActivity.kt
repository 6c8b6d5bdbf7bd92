/*
 * Routes the app's launch: it hands incoming push or notification intents to the push handlers,
 * records first-launch and cold-start counters, and then chooses the next screen. If the agreement
 * flag is not set, the user goes to the reading-interest screen. Otherwise the first splash in
 * SplashQueue that needs showing is displayed, and HomeActivity opens when it reports finished. If
 * no splash is needed, HomeActivity opens after a 200 ms delay.
 */
package com.daltedex.literature.startup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.library.core2.InstallVersionHelper
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literature.R
import com.daltedex.literature.officialpush.OfficialPushHandler
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.splash.SplashQueue
import com.daltedex.literaturemodule.splash.fragment.BaseSplashFragment
import com.daltedex.literaturemodule.user.mine.interest.ReadingInterestActivity
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.smartdialer.home.HomeActivity
import com.trello.rxlifecycle3.components.support.RxFragmentActivity
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.firebase.push.NotificationHelper
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TPDStartupActivity : RxFragmentActivity(), BaseSplashFragment.SplashListener {

    private fun checkAgreementAndNavigate() {
        // A missing flag counts as not agreed, so a fresh install always takes the
        // reading-interest path.
        val isAgree = PreferenceStore.instance.getBoolean("LAGREE_AGREEMENT", false)
        if (isAgree) {
            // showSplashIfNeeded returning true means the splash path now owns navigation;
            // onSplashFinish must not also be scheduled here, or HomeActivity would start twice.
            if (!showSplashIfNeeded()) {
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(200)
                    onSplashFinish()
                }
            }
        } else {
            openReadingInterest()
        }
    }

    private fun storeAppUrlScheme(intent: Intent) {
        // Intents without a data URI leave the stored scheme unchanged.
        intent.data?.let {
            PrefsManager.getInstance().putString(
                "APP_URL_SCHEME",
                it.toString()
            )
        }
    }
    private fun showSplashIfNeeded(): Boolean {
        // Entries are checked in SplashQueue declaration order, and only the first whose needShow
        // is true is shown.
        val splashToShow = SplashQueue.values().firstOrNull { it.needShow() }
        if (splashToShow != null) {
            // The fragment is built on the IO thread and attached on the main thread through
            // ioMainTransformer. The method returns true before the fragment is actually shown.
            Observable.just("").map {
                val fragment = splashToShow.getFragment()
                fragment.setSplashListener(this)
                fragment
            }.compose(LifecycleTransformers.ioMainTransformer<BaseSplashFragment>())
                .subscribeEx {
                    onSuccess { fragment ->
                        val container = findViewById<FrameLayout>(R.id.splashFragment)
                        container.visibility = View.VISIBLE
                        FragmentUtils.addFragment(
                            supportFragmentManager,
                            com.hifiction.novel.android.R.id.splashFragment,
                            fragment
                        )
                    }
                    // If building the fragment fails, the splash is skipped and navigation
                    // continues straight to HomeActivity.
                    onError {
                        onSplashFinish()
                    }
                }
            return true
        }
        return false
    }

    private fun openReadingInterest() {
        // finish after starting the screen removes this activity, so back does not return to
        // startup.
        val intent = Intent(this@TPDStartupActivity, ReadingInterestActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Reached from the splash fragment through SplashListener, from the splash error path, or from
     * the delayed no-splash path.
     */
    override fun onSplashFinish() {
        startActivity(Intent(this@TPDStartupActivity, HomeActivity::class.java).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        finish()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the context before super applies the chosen language to all resources this
        // activity loads.
        super.attachBaseContext(newBase?.let { LanguageManager.instance.wrapContext(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The push intent is handled before super.onCreate. Passing null to super.onCreate means
        // no saved state, such as fragments, is restored.
        dispatchPushIntent(intent)
        super.onCreate(null)
        PageTracker.startPageTrack(
            "start_noAD",
            EventParams()
        )

        val intent = intent
        val isMainActivity = intent != null && Intent.ACTION_MAIN == intent.action && intent.hasCategory(
            Intent.CATEGORY_LAUNCHER
        )
        // Launched from the launcher while the task already exists: keep the existing task
        if (!isTaskRoot() && isMainActivity) {
            // This returns before setContentView and before any counters are updated.
            finish()
            return
        }
        setContentView(R.layout.activity_start_up)

        // A stored time of 0 means no first startup was recorded, so this launch is marked as the
        // first one.
        if (PrefUtil.getKeyLong("tp_app_first_startup_time", 0) == 0L) {
            PrefUtil.setKey(
                "tp_app_first_startup_time",
                System.currentTimeMillis()
            )
            PrefUtil.setKey("first_launch", true)
            InstallVersionHelper.instance.installVersion
        } else {
            PrefUtil.setKey("first_launch", false)
        }

        AppStateCache.refreshDayIfNew()
        if (isMainActivity) {
            // The counter is incremented only for launcher launches, after refreshDayIfNew has had
            // a chance to reset the daily state.
            AppStateCache.setColdStartAppTimes(AppStateCache.getColdStartAppTimes() + 1)
        }
        checkAgreementAndNavigate()
        PageTracker.endPageTrack(
            "start_noAD",
            EventParams()
        )
    }

    /**
     * A re-delivered intent is only dispatched to the push handlers; it does not trigger
     * navigation again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { dispatchPushIntent(it) }
    }

    private fun dispatchPushIntent(intent: Intent) {
        NotificationHelper.instance.handleIntent(this, intent)
        // Because of short-circuiting, OfficialPushHandler is consulted only when isOpaEnabled is
        // true. The URL scheme is stored when the flag is off or when that handler returns false.
        if(wwkk.getRemoteConfig().initConfig?.isOpaEnabled != true
            || !OfficialPushHandler.handleNotificationIntent(this, intent)){
            storeAppUrlScheme(intent)
        }
        if(wwkk.getRemoteConfig().initConfig?.isOpaEnabled == true){
            wwkk.getPushHandler().handleIntent(intent)
        }
    }

    /**
     * Back presses do nothing; this activity is left only through the finish calls in the
     * navigation paths.
     */
    override fun onBackPressed() {
        //must be empty;
    }
}
