/*
 * Shows a pre-page for ResumeMaterial.delayMillis before the resume material, hosting the fragment
 * from AppMaterialManager's resume fragment provider, and finishes itself when the countdown ends.
 * Its interval timer runs only while the activity is resumed and delivers ticks on the main
 * thread. It reports elapsed milliseconds to the resume material's progress listener about once
 * per second.
 */
package com.dorvitec.business.func.material.resume

import com.dorvitec.business.material.getMaterialManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.material.AppMaterialManager
import com.dorvitec.business.material.ProgressListener
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Jump Activity before pull up resume material
 * 弹出 恢复 Loading页 之前的Activity
 */
class WKBaseResumePreActivity : WKBaseActivity() {
    private var totalDuration = 0L
    private var remainingTime = 0L
    private var timerDisposable: Disposable? = null

    companion object {
        private fun onTick(activity: WKBaseResumePreActivity, tick: Long) {
            // tick counts from the first run, so remainingTime is totalDuration minus
            // (tick+1)*100; with 3000, tick 9 leaves 2000.
            activity.remainingTime = activity.totalDuration - (tick + 1) * 100
            // report progress once per second
            if (wwkk.getMaterialManager().resumeMaterial.progressListener != null && tick % 10 == 0L) {
                val progressListener: ProgressListener =
                    wwkk.getMaterialManager().resumeMaterial.progressListener!!
                progressListener.onProgress(tick * 100)
            }
        }

        private fun onComplete(activity: WKBaseResumePreActivity) {
            activity.finish()
        }

        private fun printError(e: Throwable) {
            e.printStackTrace()
        }

        fun start(context: Context) {
            val intent = Intent(context, WKBaseResumePreActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun startTimer() {
        // totalDuration stays fixed here, so a resume offsets the ticks instead: paused with 2000
        // of 3000 ms left, elapsedTicks is 10, the new first tick becomes 10 and remainingTime
        // drops to 1900.
        val elapsedTicks = (totalDuration - remainingTime) / 100
        timerDisposable =
            Observable.interval(100, TimeUnit.MILLISECONDS)
                .take(remainingTime, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { tick -> onTick(this, tick + elapsedTicks) },
                    { e -> printError(e) },
                    { onComplete(this) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wkbase_activity_resume_prepage)
        remainingTime = wwkk.getMaterialManager().resumeMaterial.delayMillis
        totalDuration = remainingTime

        val resumeProgressFragment =
            (wwkk.getMaterialManager() as AppMaterialManager).resumeFragmentProvider.createFragment()
        if (resumeProgressFragment != null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_container, resumeProgressFragment)
                .commit()
        }
    }

    override fun onPause() {
        super.onPause()
        // Disposing stops the countdown while paused; onResume starts a new run for the time that
        // is left.
        if (timerDisposable != null) {
            timerDisposable!!.dispose()
            timerDisposable = null
        }
    }

    override fun onResume() {
        super.onResume()
        startTimer()
    }
}
