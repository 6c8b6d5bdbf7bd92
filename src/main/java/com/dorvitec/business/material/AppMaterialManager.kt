/*
 * Implements MaterialManager as one shared object registered with wwkk.AppSdkRegistry. It hands
 * out the splash counter, resume, popup and exit materials from their own singletons. init starts
 * the material preloader. The ready flag is only stored and returned, and it changes only through
 * setReady. isFluytActivity checks an activity against a string array resource.
 */
package com.dorvitec.business.material

import android.app.Activity
import com.dorvitec.business.R
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial
import com.dorvitec.business.popup.fluyt.FluytPopupController
import com.dorvitec.business.wwkk

class AppMaterialManager private constructor() : MaterialManager {

    // 静态持有唯一实例（单例）
    companion object {
        @Volatile // 保证多线程下可见性，避免指令重排导致的单例异常
        private var INSTANCE: AppMaterialManager? = null

        // 创建单例并注册
        fun register() {
            // 第一次检查：避免已有实例时加锁，提升性能
            if (INSTANCE == null) {
                // 加锁保证多线程下单例唯一
                synchronized(this) {
                    // 第二次检查：防止多线程同时进入锁内，创建多个实例
                    if (INSTANCE == null) {
                        INSTANCE = AppMaterialManager()
                    }
                }
            }
            // 确保注册的是单例实例
            wwkk.AppSdkRegistry.register(INSTANCE!!)
        }
    }

    /**
     * Nothing in this class assigns it. Reading it before someone else does throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resumeFragmentProvider: ResumeFragmentProvider

    /**
     * Stays false until setReady(true) is called.
     */
    private var ready: Boolean = false

    override fun isReady(): Boolean {
        return ready
    }

    override fun getSplashCounterMaterial(): SplashCounterMaterial {
        return SplashCounterMaterial.Companion.getInstance()
    }

    override fun getResumeMaterial(): ResumeMaterial? {
        return ResumeMaterial.instance
    }

    override fun getPopupMaterial(): FluytPopupController? {
        return FluytPopupController.Companion.getInstance()
    }

    override fun init() {
        wwkk.getMaterialPreloader().preload()
    }

    override fun setReady(isReady: Boolean) {
        this.ready = isReady
    }

    override fun getExitMaterial(): ExitMaterial {
        return ExitMaterial.instance
    }

    /**
     * The resource array is read again on every call.
     */
    override fun isFluytActivity(activity: Activity): Boolean {
        val fluytActivityList: Array<String?> =
            activity.getResources().getStringArray(R.array.fluyt_activity_list)
        for (pageName in fluytActivityList) {
            // Matches only on the exact simple class name, without the package. Any activity class
            // named, for example, "MainActivity" matches that entry.
            if (activity.javaClass.getSimpleName() == pageName) {
                return true
            }
        }
        return false
    }
}
