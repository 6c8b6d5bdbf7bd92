package com.daltedex.library.net.model

/** A server answer whose result code is not success: the code and message as the server gave them. */
class ApiException(val errorCode: Int, val errorMsg: String?) : RuntimeException(errorMsg)
