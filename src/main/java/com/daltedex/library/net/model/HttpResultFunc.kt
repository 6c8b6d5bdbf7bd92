package com.daltedex.library.net.model

import io.reactivex.functions.Function

/** Unwraps an [HttpResult]: its payload on success, else an [ApiException] with the server's code and reason. */
open class HttpResultFunc<T> : Function<HttpResult<T>, T> {
    override fun apply(httpResult: HttpResult<T>): T {
        if (!httpResult.isSuccess()) {
            throw ApiException(httpResult.resultCode, httpResult.message)
        }
        return httpResult.result ?: throw ApiException(httpResult.resultCode, "empty result")
    }
}

/** The same unwrapping under the name some models use. */
class HttpResultFunction<T> : HttpResultFunc<T>()
