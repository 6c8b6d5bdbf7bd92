/*
 * Observer for network streams that turns every failure into an ApiException with a numeric code
 * before passing it on. Callers register lambdas through the builder methods. Each event runs its
 * lambda first and then the overridable hook, and both completion and error also run the onFinish
 * lambda. When the device is offline at subscribe time, the stream is disposed and reported as
 * error -10003 without going through onError.
 */
package com.daltedex.library.result

import com.daltedex.library.R
import com.daltedex.library.core2.DeviceInfoHolder
import com.daltedex.library.net.model.ApiException
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

open class ApiErrorObserver<T> : Observer<T> {

    /**
     * Each callback field holds one lambda. The alias builders below all write the same field, so
     * the last one set wins.
     */
    private var onNextCallback: ((T) -> Unit)? = null
    private var onErrorCallback: ((ApiException) -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null
    private var onSubscribeCallback: ((Disposable) -> Unit)? = null
    private var disposable: Disposable? = null

    override fun onComplete() {
        onCompleteCallback?.invoke()
        onCompleted()
        onFinishCallback?.invoke()
    }

    override fun onSubscribe(d: Disposable) {
        disposable = d
        if (!NetworkUtils.instance.isNetworkAvailable()) {
            val errorMsg = ResUtils.getString2(R.string.joy_refresh_011)
            val apiException = ApiException(-10003, errorMsg)
            val currentTimeMillis = System.currentTimeMillis()

            // Show the offline message at most once a minute
            if (currentTimeMillis - NetworkUtils.instance.timestamp > 60 * 1000)
            {
                NetworkUtils.instance.timestamp = currentTimeMillis
                ToastUtils.show(apiException.message)
            }
            // Disposing stops the upstream work. The error and finish callbacks are then called
            // directly, because no onError will arrive. onSubscribeCallback is not run on this
            // path.
            disposable!!.dispose()
            onErrorCallback?.invoke(apiException)
            onErrorValue(apiException)
            onFinishCallback?.invoke()
            return
        } else {
            onSubscribeCallback?.invoke(d)
            checkNetwork(d)
        }
    }

    override fun onError(e: Throwable) {
        // Timeouts map to -10001 and unreachable hosts to -10002. Both carry the same offline
        // message, or an empty one when no context is held.
        var apiException = if (e is SocketTimeoutException) {
            ApiException(-10001,
                    if (DeviceInfoHolder.getInstance().getContext() != null)
                        ResUtils.getString2(R.string.joy_refresh_011)
                    else "")
        } else if (e is ConnectException || e is UnknownHostException) {
            ApiException(-10002,
                    if (DeviceInfoHolder.getInstance().getContext() != null)
                        ResUtils.getString2(R.string.joy_refresh_011)
                    else "")
        } else if (e is ApiException) {
            e.errorCode
            e.errorMsg
            // An ApiException is passed on as it is, keeping its own code and message.
            e
        } else {
            // Any other error is shown as a toast with its raw message and wrapped as -10000.
            if (DeviceInfoHolder.getInstance().getContext() != null) {
                ToastUtils.show(e.message)
            }
            ApiException(-10000, e.message)
        }

        onErrorCallback?.invoke(apiException)
        onErrorValue(apiException)
        onFinishCallback?.invoke()
    }

    override fun onNext(value: T) {
        onNextCallback?.invoke(value)
        onNextValue(value)
    }

    /** Builder form, as in subscribeNet { onSuccess { } onError { } }. */
    fun onSuccess(next: (T) -> Unit) = setOnNext(next)

    /**
     * These aliases let different call styles register the same two callbacks.
     */
    fun onNext(next: (T) -> Unit) = setOnNext(next)

    fun doOnSuccess(next: (T) -> Unit) = setOnNext(next)

    fun onError(error: (ApiException) -> Unit) = setOnError(error)

    fun onFailed(error: (ApiException) -> Unit) = setOnError(error)

    fun doOnFailed(error: (ApiException) -> Unit) = setOnError(error)

    fun onSubscribe(subscribe: (Disposable) -> Unit) = setOnSubscribe(subscribe)

    fun onComplete(complete: () -> Unit) = setOnComplete(complete)

    /** Runs once the stream ends, after its last item or its error. */
    fun onFinish(finish: () -> Unit) {
        onFinishCallback = finish
    }

    private var onFinishCallback: (() -> Unit)? = null

    fun setOnNext(next: (T) -> Unit) {
        onNextCallback = next
    }

    fun setOnError(error: (ApiException) -> Unit) {
        onErrorCallback = error
    }

    fun setOnComplete(complete: () -> Unit) {
        onCompleteCallback = complete
    }

    fun setOnSubscribe(subscribe: (Disposable) -> Unit) {
        onSubscribeCallback = subscribe
    }

    /**
     * Subclasses override these hooks instead of, or as well as, setting lambdas. Each hook runs
     * after the matching lambda.
     */
    protected open fun onNextValue(value: T) {

    }

    protected open fun onErrorValue(e: Throwable) {

    }

    protected open fun onCompleted() {

    }

    /**
     * Checks the network again right after onSubscribeCallback. Disposing here sends no onError,
     * so neither the error nor the finish callbacks run when the network drops between the two
     * checks.
     */
    protected open fun checkNetwork(d: Disposable): Unit {
        if (!NetworkUtils.instance.isNetworkAvailable()) {
            d.dispose()
        }
    }

}
