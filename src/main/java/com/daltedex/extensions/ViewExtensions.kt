/*
 * Helpers that find the hosting Activity of a View by unwrapping its Context, launch blocks in the
 * lifecycleScope of the view tree's LifecycleOwner, and run suspend countdowns. Each countdown
 * builds a flow of falling values and passes each one to onTick. When the flow completes it calls
 * onCancel or onFinish, and the function suspends the caller until then.
 */
package com.daltedex.extensions

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

/**
 * Follows baseContext through nested ContextWrapper layers and returns the first FragmentActivity.
 * It returns null as soon as a context is not a wrapper.
 */
fun View.getFragmentActivityFromView(): FragmentActivity? {
    var context = context
    while (context is ContextWrapper) {
        if (context is FragmentActivity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

/**
 * Returns null, and block never runs, when no LifecycleOwner is set on the view or its ancestors.
 * Destroying that lifecycle cancels the job.
 */
inline fun View.postDelayedOnLifecycle(
    duration:Long,
    dispatcher:CoroutineDispatcher = Dispatchers.Main,
    crossinline block:() -> Unit): Job? {
    return findViewTreeLifecycleOwner()?.lifecycleScope?.launch(dispatcher) {
        delay(duration)
        block()
    }
}

inline fun View.postOnLifecycle(
    dispatcher:CoroutineDispatcher = Dispatchers.Main,
    crossinline block:() -> Unit): Job? {
    return findViewTreeLifecycleOwner()?.lifecycleScope?.launch(dispatcher) {
        delay(0)
        block()
    }
}

/**
 * Unwraps the same way as getFragmentActivityFromView, but any Activity matches.
 */
fun View.getActivityFromView(): Activity? {
    var context = context
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

/**
 * Counts down from [totalSecond] to 0, waiting [internal] ms between ticks.
 * [onCancel] runs when the flow is cancelled, [onFinish] on any other completion.
 */
suspend fun viewCountDown(
    totalSecond: Long,
    internal: Long,
    onCancel: suspend () -> Unit,
    onFinish: suspend () -> Unit,
    onTick: suspend (Long) -> Unit
) = flow {
    // Emits totalSecond+1 values and waits after each one, the last included. With totalSecond 3
    // it emits 3, 2, 1, 0 and makes four waits before onFinish.
    for (second in totalSecond downTo 0) {
        emit(second)
        delay(internal)
    }
}.onCompletion { e ->
    if (e is CancellationException) {
        onCancel.invoke()
    } else {
        onFinish.invoke()
    }
}.collect {
    onTick(it)
}

/**
 * Counts down from [totalMillsSecond] to 0 in steps of [internal] ms.
 * [onCancel] runs when the flow is cancelled, [onFinish] on any other completion.
 */
suspend fun viewCountDownMills(
    totalMillsSecond: Long,
    internal: Long,
    onCancel: suspend () -> Unit,
    onFinish: suspend () -> Unit,
    onTick: suspend (Long) -> Unit
) = flow {
    // internal must be positive for step. A step that would go below zero is dropped, so 1000 with
    // step 300 emits 1000, 700, 400, 100 and never 0.
    for (second in totalMillsSecond downTo 0 step internal) {
        emit(second)
        delay(internal)
    }
}.onCompletion { e ->
    if (e is CancellationException) {
        onCancel.invoke()
    } else {
        onFinish.invoke()
    }
}.collect {
    onTick(it)
}
