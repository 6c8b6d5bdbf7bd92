/*
 * Shows a full-screen exit loading page that counts down ExitMaterial.delayMillis, hosts the exit
 * fragment if one is provided, and finishes itself when the countdown ends. The RxJava interval
 * timer runs only while the activity is resumed: onPause disposes it and onResume starts it again
 * from the time that is left. On the first resume it asks the exit material to show. On destroy,
 * if a material was shown, it detaches the listeners and destroys the shown material.
 */
package com.dorvitec.business.func.material.exit

import com.dorvitec.business.material.getMaterialManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * 退出Loading页
 *
 */
class WKBaseExitProgressActivity : WKBaseActivity() {
    /**
     * Volatile because the interval callbacks write these fields off the main thread.
     */
    @Volatile
    private var totalDuration = 0L
    @Volatile
    private var remainingTime = 0L
    private var timerDisposable: Disposable? = null
    private var initialized = false

    companion object {
        private fun onTick(activity: WKBaseExitProgressActivity, tick: Long) {
            // Tick n means (n+1)*100 ms have passed since this timer run began; with totalDuration
            // 1500, tick 4 leaves 1000.
            activity.remainingTime = activity.totalDuration - (tick + 1) * 100
        }

        private fun onComplete(activity: WKBaseExitProgressActivity) {
            activity.finish()
        }

        private fun printError(e: Throwable) {
            e.printStackTrace()
        }

        fun start(context: Context) {
            val intent = Intent(context, WKBaseExitProgressActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun startTimer() {
        // Rebasing on the time that is left lets a resumed timer continue: paused with 1000 ms
        // left, the next run lasts 1000 ms and onTick counts down from 1000.
        totalDuration = remainingTime
        timerDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
            .take(remainingTime, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { tick -> onTick(this, tick) },
                { e -> printError(e) },
                { onComplete(this) }
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is forced on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.wkbase_activity_exit_progress)
        remainingTime = wwkk.getMaterialManager().exitMaterial.delayMillis
        totalDuration = remainingTime

        val exitFragment = wwkk.getMaterialManager().exitMaterial.fragment
        if (exitFragment != null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_container, exitFragment)
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (wwkk.getMaterialManager().exitMaterial.isShown) {
            wwkk.getMaterialManager().exitMaterial.setCloseListener(null)
            wwkk.getMaterialManager().exitMaterial.setShowCallback(null)
            wwkk.getMaterialManager().exitMaterial.destroyShownMaterials()
        }
    }

    override fun onPause() {
        super.onPause()
        timerDisposable?.dispose()
        timerDisposable = null
    }

    override fun onResume() {
        super.onResume()
        startTimer()
        // Guarded so that returning to this page after a pause does not ask for the material
        // again; the timer still restarts each time.
        if (!initialized) {
            wwkk.getMaterialManager().exitMaterial.checkAndShowMaterial()
            initialized = true
        }
    }

    /**
     * Left empty so Back cannot leave the page before the countdown ends.
     */
    override fun onBackPressed() {
    }
}
