package com.daltedex.library.utils.rx

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent

/** A component (view, dialog, delegate) that emits fragment lifecycle events of its own. */
interface FragmentEventProvider : LifecycleProvider<FragmentEvent>

/** A component that emits activity lifecycle events of its own. */
interface ActivityEventProvider : LifecycleProvider<ActivityEvent>
