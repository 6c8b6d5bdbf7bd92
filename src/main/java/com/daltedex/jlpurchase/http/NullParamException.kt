/*
 * JLHttpException with the fixed code -100 and needToast false.
 */
package com.daltedex.jlpurchase.http

class NullParamException(msg: String): JLHttpException(-100, msg)
