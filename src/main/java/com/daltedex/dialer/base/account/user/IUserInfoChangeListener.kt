package com.daltedex.dialer.base.account.user

/** What [UserInfoManager] tells its listeners when the stored user profile changes. */
interface IUserInfoChangeListener {
    fun onInfoChanged()
    fun onGenderChanged(gender: Int)
    fun onGenderSet(gender: Int)
    fun onAgeChanged(age: Int)
}
