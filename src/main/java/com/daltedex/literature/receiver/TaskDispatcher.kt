/*
 * Wraps every execution of an Activity's startActivity and startActivityForResult. When
 * RomChecker.isHuaweiOrHonor() is true and the SDK is exactly API 28, exceptions from the launch
 * are logged and swallowed; otherwise the call proceeds unguarded. The proceed result is
 * discarded.
 */
package com.daltedex.literature.receiver

import android.os.Build
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.utils.RomChecker
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect

@Aspect
class TaskDispatcher {
    companion object

    @Around("execution (* android.app.Activity+.startActivity(..)) ||" +
            "execution (* android.app.Activity+.startActivityForResult(..))")
    fun aroundStartActivity(joinPoint: ProceedingJoinPoint) {
        if (RomChecker.isHuaweiOrHonor() && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            try {
                joinPoint.proceed()
            } catch (e : Exception) {
                Logger.logError("StartActivityAspect", e.message.toString())
            }
        } else {
            joinPoint.proceed()
        }
    }
}
