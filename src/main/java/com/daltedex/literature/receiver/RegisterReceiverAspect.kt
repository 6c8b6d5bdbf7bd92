/*
 * Wraps every registerReceiver call on a Context subtype, letting the call run as written. If it
 * throws SecurityException on Android 13 or later, the registration is repeated with the same
 * receiver, filter, permission and handler plus RECEIVER_EXPORTED.
 */
package com.daltedex.literature.receiver

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect

/**
 * Android 13 及以上注册广播抛出 SecurityException 时，以 RECEIVER_EXPORTED 标志重新注册
 */
@Aspect
class RegisterReceiverAspect {

    companion object

    @SuppressLint("WrongConstant")
    @Around("call(* android.content.Context+.registerReceiver(..))")
    fun aroundRegisterReceiver(joinPoint: ProceedingJoinPoint): Any? {
        // Each argument is picked as the first of its type, so which overload the caller used does
        // not matter.
        val args = joinPoint.args
        val receiver = args?.firstOrNull { it is BroadcastReceiver } as BroadcastReceiver?
        val filter = args?.firstOrNull { it is IntentFilter } as IntentFilter
        val permission = args?.firstOrNull { it is String } as String?
        val handler = args?.firstOrNull { it is Handler } as Handler?

        try {
            return joinPoint.proceed(args)
        } catch (e: SecurityException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val context = joinPoint.target as Context
                return context.registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_EXPORTED)
            }
            // Other failures, and a SecurityException below Android 13, return an empty Intent
            // instead of throwing.
            return Intent()
        } catch (throwable: Throwable) {
            return Intent()
        }

    }
}
