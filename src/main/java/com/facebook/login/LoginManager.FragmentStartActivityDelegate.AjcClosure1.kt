package com.facebook.login

import android.content.Intent
import com.facebook.internal.FragmentWrapper
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure
import org.aspectj.runtime.internal.Conversions

/**
 * Lets AspectJ around-advice resume a fragment delegate's startActivityForResult. State positions
 * 0 to 4 hold the delegate, the FragmentWrapper, the intent, the boxed request code and the join
 * point.
 */
open class `LoginManager$FragmentStartActivityDelegate$AjcClosure1`(args: Array<Any?>) : AroundClosure(args) {
    override fun run(args: Array<Any?>): Any? {
        // If state holds values in any other order, these casts throw ClassCastException.
        val delegate: LoginManager.FragmentStartActivityDelegate = this.state[0] as LoginManager.FragmentStartActivityDelegate
        val fragment: FragmentWrapper = this.state[1] as FragmentWrapper
        val intent: Intent = this.state[2] as Intent
        val requestCode: Int = Conversions.intValue(this.state[3])
        LoginManager.FragmentStartActivityDelegate.startActivityForResult_aroundBody0(delegate, fragment, intent, requestCode, this.state[4] as JoinPoint)
        // run always returns null, since the wrapped call gives no result.
        return null
    }
}
