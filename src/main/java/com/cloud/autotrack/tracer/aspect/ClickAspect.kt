/*
 * Intercepts view, list-item and dialog-button click callbacks as AspectJ around-advice, records
 * the clicked target through ClickMgr, then lets the original callback proceed. The companion's
 * static initializer creates the single instance and stores any failure, so getInstance can report
 * it.
 */
package com.cloud.autotrack.tracer.aspect

import android.content.DialogInterface
import android.view.View
import org.aspectj.lang.NoAspectBoundException
import org.aspectj.lang.ProceedingJoinPoint

class ClickAspect {

    companion object {

        private var initError: Throwable? = null
        @JvmField
        var instance: ClickAspect? = null

        init {
            try {
                init()
            }
            catch (throwable: Throwable) {
                initError = throwable
            }
        }

        private fun init() {
            instance = ClickAspect()
        }

        @JvmStatic
        fun getInstance(): ClickAspect {
            val aspect = instance
            if (aspect != null) {
                return aspect
            }
            // Reached only when the companion initializer failed, and the stored throwable becomes
            // the cause.
            throw NoAspectBoundException("com.cloud.autotrack.tracer.aspect.ClickAspect", initError)
        }

    }

    // View 的点击事件：记录后继续执行原方法
    fun aroundViewClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        // Only the first argument is checked, so any intercepted method whose first parameter is a
        // View is recorded.
        if (args.isNotEmpty() && args[0] is View) {
            ClickMgr.getInstance().trackClick(args[0] as View)
        }
        joinPoint.proceed()
    }

    // 列表或菜单集合项的点击事件，第二个参数为被点击的 View
    fun aroundItemClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        // Item callbacks pass the parent first, so the clicked child View is taken from index 1.
        if (args.size > 1 && args[1] is View)
            ClickMgr.getInstance().trackClick(args[1] as View)
        joinPoint.proceed()
    }

    // 对话框按钮点击事件
    fun aroundDialogClick(joinPoint: ProceedingJoinPoint) {
        val args = joinPoint.args
        // The Int argument is the pressed button or item index and becomes part of the dialog's
        // path.
        if (args.size > 1 && args[0] is DialogInterface && args[1] is Int)
            ClickMgr.getInstance().trackDialogClick(args[0] as DialogInterface, args[1] as Int)
        joinPoint.proceed()
    }

}
