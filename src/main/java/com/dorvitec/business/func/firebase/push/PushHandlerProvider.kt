package com.dorvitec.business.func.firebase.push

/** Gives FMessagingService and NotificationHelper the app's push interceptor, if one is set. */
interface PushHandlerProvider {
    val handler: NotificationInterceptor?
}
