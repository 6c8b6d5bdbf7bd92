package com.daltedex.library.net.model

/** The [HttpResult] unwrapping under the name the store's models use. */
class ResultFunc<T> : HttpResultFunc<T>()
