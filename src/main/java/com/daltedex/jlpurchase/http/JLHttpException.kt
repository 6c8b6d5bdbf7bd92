/*
 * Server failure carrying error code, message, display flag and response time.
 */
package com.daltedex.jlpurchase.http

open class JLHttpException(
    val errorCode: Int,
    val msg: String,
    val needToast: Boolean = false,
    val respTime: Long = 0
) :
    Exception("ApiException errorCode = $errorCode msg = $msg resTime = $respTime")
