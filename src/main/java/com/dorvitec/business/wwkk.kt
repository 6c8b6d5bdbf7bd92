package com.dorvitec.business

import android.content.Context
import android.util.Log

/**
 * SMALLEST FORM written by the base library part (helper "baselib") so the library compiles before
 * the business part comes in: only the members the library calls. The business part's own wwkk
 * replaces this file.
 *
 * The app's context, the signed-in token, the event tracker and the remote-config reader.
 */
object wwkk {

    interface Tracker {
        fun track(type: String, path: String, values: Map<String, Any>)
        fun record(path: String, values: Map<String, Any>)
        fun flush()
    }

    interface Config {
        fun getString(param: String, defValue: String): String
        fun report(div: String?)
    }

    private var appContext: Context? = null

    /** The token of the signed-in account, as the account manager last handed it over. */
    @JvmStatic
    var token: String? = null
        private set

    /** Events go to the log until the business part installs its tracker. */
    var tracker: Tracker = object : Tracker {
        override fun track(type: String, path: String, values: Map<String, Any>) { Log.d("wwkk", "$type $path $values") }
        override fun record(path: String, values: Map<String, Any>) { Log.d("wwkk", "$path $values") }
        override fun flush() {}
    }

    private var config: Config = object : Config {
        override fun getString(param: String, defValue: String): String = defValue
        override fun report(div: String?) {}
    }

    val instance: wwkk
        get() = this

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun getContext(): Context = appContext ?: throw IllegalStateException("wwkk.init(context) was not called")

    fun getConfig(): Config = config

    fun getAuthToken(): String = token.orEmpty()

    /** The account manager hands a changed token over here. */
    object a {
        @JvmStatic
        fun e(newToken: String?) {
            token = newToken
        }
    }
}
