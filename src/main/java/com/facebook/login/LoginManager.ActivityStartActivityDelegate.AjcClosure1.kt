/*
 * Lets AspectJ around-advice carry on with an activity delegate's startActivityForResult call. The
 * closure's state array holds the delegate, the activity, the intent, the boxed request code and
 * the join point, and run reads them back in that order to call the unadvised method body.
 */
package com.facebook.login

import android.app.Activity
import android.content.Intent
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure
import org.aspectj.runtime.internal.Conversions

open class `LoginManager$ActivityStartActivityDelegate$AjcClosure1`(args: Array<Any?>) : AroundClosure(args) {
    override fun run(args: Array<Any?>): Any? {
        val delegate: LoginManager.ActivityStartActivityDelegate = this.state[0] as LoginManager.ActivityStartActivityDelegate
        val activity: Activity = this.state[1] as Activity
        val intent: Intent = this.state[2] as Intent
        // The request code sits boxed in state, so Conversions.intValue turns it back into an Int.
        val requestCode: Int = Conversions.intValue(this.state[3])
        LoginManager.ActivityStartActivityDelegate.startActivityForResult_aroundBody0(delegate, activity, intent, requestCode, this.state[4] as JoinPoint)
        // The wrapped call has no result, so run always returns null.
        return null
    }
}
