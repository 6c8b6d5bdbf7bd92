/*
 * Adapts the IUserInfoChangeListener callbacks to optional lambdas: callers set only the ones they
 * need through the setters, and each override forwards its argument to the matching lambda, or
 * does nothing if none was set.
 */
package com.daltedex.dialer.base.account.user

class UserInfoChangeHandler : IUserInfoChangeListener {

    /**
     * Each setter replaces any lambda set before, so only the last one per event is kept.
     */
    private var onInfoChanged: (() -> Unit)? = null

    private var onGenderChanged: ((Int) -> Unit)? = null
    private var onAgeChanged: ((Int) -> Unit)? = null

    private var onGenderSet: ((Int) -> Unit)? = null

    fun setOnInfoChanged(listener: () -> Unit) {
        this.onInfoChanged = listener
    }

    fun setOnGenderChanged(listener: (Int) -> Unit) {
        this.onGenderChanged = listener
    }

    fun setOnAgeChanged(listener: (Int) -> Unit) {
        this.onAgeChanged = listener
    }

    fun setOnGenderSet(listener: (Int) -> Unit) {
        this.onGenderSet = listener
    }

    override fun onGenderChanged(gender: Int) {
        onGenderChanged?.invoke(gender)
    }

    override fun onGenderSet(gender: Int) {
        onGenderSet?.invoke(gender)
    }

    override fun onAgeChanged(age: Int) {
        onAgeChanged?.invoke(age)
    }

    override fun onInfoChanged() {
        onInfoChanged?.invoke()
    }
}
