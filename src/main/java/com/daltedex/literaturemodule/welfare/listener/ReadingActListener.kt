package com.daltedex.literaturemodule.welfare.listener

/**
 * Screens that show the reading activity: WelfareManager's listeners (the welfare callbacks) that
 * also hear when the activity or the welfare data changed.
 */
interface ReadingActListener : IWelfareCenterListener {

    /** The reading activity's tasks or gifts changed. */
    fun onReadingActChanged() {}

    /** A welfare update ended, successfully or not. */
    fun onWelfareUpdated(isSuccess: Boolean) {}

    fun onWelfareChanged() {}

    /** The account signed in or out. */
    fun onStatusChanged(isLogin: Boolean) {}

    fun onLoadStart() {}

    fun onLoadFinish() {}
}
