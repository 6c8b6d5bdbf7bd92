/*
 * Gives shelf view models a coroutine launcher that runs a block on viewModelScope with a
 * 30-second limit and posts any caught exception to errorLiveData. It also provides a request
 * helper that moves an HTTP call onto the IO dispatcher.
 */
package com.daltedex.literaturemodule.book.shelf.model

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.library.net.model.HttpResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

open class BaseViewModel : ViewModel(),LifecycleObserver {

    val errorLiveData by lazy { SingleEventLiveData<Exception>() }

    private val finallyLiveData by lazy { SingleEventLiveData<Int>() }


    /**
     * 在主线程中执行，超时30秒
     * @param block 要执行的操作，异常写入errorLiveData
     */
    fun launchUI(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch {
        try {
            // withTimeout throws TimeoutCancellationException after 30000 ms; that is an
            // Exception, so a timeout is also reported through errorLiveData.
            withTimeout(30000) {
                block()
            }
        } catch (e: Exception) {
            errorLiveData.value = e
            e.printStackTrace()
        } finally {
            finallyLiveData.value = 200
        }
    }

    /**
     * 在IO线程中执行 配合 withContext非挂起不确定性,本函数为挂起函数 强制挂起函数在.io中执行
     */
    suspend fun <T> request(call: suspend () -> HttpResult<T>): HttpResult<T> {
        return withContext(Dispatchers.IO) { call() }
    }
}
