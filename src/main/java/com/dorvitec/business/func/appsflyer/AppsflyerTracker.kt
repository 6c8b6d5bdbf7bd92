package com.dorvitec.business.func.appsflyer

/** Install attribution: the AppsFlyer id, its start, and the loyal-user events. */
interface AppsflyerTracker {
    fun getAppsFlyerUid(): String?
    fun start()
    fun recordLoyalUser()
    fun recordLoyalUserReal()
    fun recordLoyalUserReal530()
}
