/*
 * Lets AspectJ around-advice resume LoginManager's own startActivityForResult. run reads the
 * manager, delegate, intent, boxed request code and join point from state by position, then calls
 * the unadvised body.
 */
package com.facebook.login

import android.content.Intent
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure
import org.aspectj.runtime.internal.Conversions

open class `LoginManager$AjcClosure1`(args: Array<Any?>) : AroundClosure(args) {
    override fun run(args: Array<Any?>): Any? {
        val loginManager: LoginManager = this.state[0] as LoginManager
        val delegate: StartActivityDelegate = this.state[1] as StartActivityDelegate
        val intent: Intent = this.state[2] as Intent
        // Conversions.intValue unboxes the request code stored at position 3.
        val requestCode: Int = Conversions.intValue(this.state[3])
        LoginManager.startActivityForResult_aroundBody0(loginManager, delegate, intent, requestCode, this.state[4] as JoinPoint)
        return null
    }
}
