package com.daltedex.library.base.contract

/** A model lives as long as its presenter: created in the presenter's onCreate, released in onDestroy. */
interface MvpModel {
    fun onCreate()
    fun onDestroy()
}
