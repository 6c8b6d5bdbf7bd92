/*
 * Keeps the current user's profile and gender in memory, loaded once from preferences when the
 * object is first used and written back on every change. The profile is a UserInfoResult stored as
 * Gson JSON, while gender and age live under their own integer keys. Callers register listeners
 * keyed by any object. setUserInfo stores the profile without notifying anyone, while
 * updateUserInfo, resetUserInfo and setUserGender also notify the listeners through the dispatch
 * methods.
 */
package com.daltedex.dialer.base.account.user

import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.baseutil.R
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.google.gson.Gson

object UserInfoManager {

    private const val SP_USER_INFO = "sp_user_info"
    private const val SP_KEY_USER_GENDER = "sp_key_user_gender"
    private const val SP_KEY_USER_AGE = "sp_key_user_age"
    /**
     * Blank or malformed JSON falls back to an empty UserInfoResult instead of failing object
     * initialisation.
     */
    private var userInfo: UserInfoResult = PreferenceStore.getString(SP_USER_INFO).let {
        if (it.isBlank()) {
            UserInfoResult()
        } else {
            try {
                Gson().fromJson(it, UserInfoResult::class.java)
            } catch (ex: Exception) {
                UserInfoResult()
            }
        }
    }

    // cached copy of the stored gender, -1 when not set
    private var userGender = PrefsManager.getInstance().getInt(SP_KEY_USER_GENDER, -1)

    /**
     * Keyed by a caller-chosen object, so adding again with the same key replaces that caller's
     * handler.
     */
    private val listeners = HashMap<Any, IUserInfoChangeListener>()

    /**
     * Builds a fresh handler and runs the lambda with it as receiver to set the wanted callbacks
     * before storing it.
     */
    fun addListener(any: Any, listeners: UserInfoChangeHandler.() -> Unit) {
        val userInfoChangeHandler = UserInfoChangeHandler()
        userInfoChangeHandler.listeners()
        this.listeners[any] = userInfoChangeHandler
    }

    fun removeListener(any: Any) {
        listeners.remove(any)
    }

    /** [onChanged] runs whenever the user's info changes, until [unregister] with the same [any]. */
    fun register(any: Any, onChanged: () -> Unit) = addListener(any) { setOnInfoChanged(onChanged) }

    fun unregister(any: Any) = removeListener(any)

    private fun dispatchInfoChanged() {
        (listeners.clone() as HashMap<Any, IUserInfoChangeListener>).also {
            it.values.forEach {
                it.onInfoChanged()
            }
        }.clear()
    }

    private fun dispatchGenderSet(gender: Int) {
        (listeners.clone() as HashMap<Any, IUserInfoChangeListener>).also {
            it.values.forEach {
                it.onGenderSet(gender)
            }
        }.clear()
    }

    fun dispatchGenderChanged(gender: Int) {
        (listeners.clone() as HashMap<Any, IUserInfoChangeListener>).also {
            it.values.forEach {
                it.onGenderChanged(gender)
            }
        }.clear()
    }

    fun dispatchAgeChanged(age: Int) {
        (listeners.clone() as HashMap<Any, IUserInfoChangeListener>).also {
            it.values.forEach {
                it.onAgeChanged(age)
            }
        }.clear()
    }

    private fun saveUserInfo() {
        PreferenceStore.putString(SP_USER_INFO, Gson().toJson(userInfo))
    }

    fun setUserInfo(info: UserInfoResult) {
        userInfo = info
        saveUserInfo()
    }

    fun updateUserInfo(userInfoResult: UserInfoResult?) {
        if (userInfoResult == null) {
            return
        }
        // Merges into the current object rather than replacing it, so fields the server left blank
        // keep their local values.
        userInfo.syncUserInfo(userInfoResult)
        saveUserInfo()
        dispatchInfoChanged()
    }

    /**
     * A stored -1 returns 1, and any other stored value, such as 2, is returned unchanged.
     */
    fun getGender(): Int {
        val cached = getCachedGender()
        return when (cached) {
            -1 -> 1//默认性别
            else -> cached
        }
    }

    fun getCachedGender(): Int {
        return userGender
    }

    fun getUserId(): String {
        return userInfo.userId ?: ""
    }

    fun isOldUser(): Boolean {
        return userInfo.isOldUser
    }

    fun resetUserInfo() {
        userInfo = UserInfoResult()
        saveUserInfo()
        dispatchInfoChanged()
        // Stores -1 so getCachedGender reports unset and getGender falls back to its default; this
        // also fires onGenderSet(-1).
        setUserGender(-1)
    }

    private fun saveUserGender(gender: Int) {
        PrefsManager.getInstance().putInt(SP_KEY_USER_GENDER, gender)
        userGender = gender
    }

    fun setUserGender(gender: Int) {
        saveUserGender(gender)
        dispatchGenderSet(gender)
    }

    private fun saveUserAge(age: Int) {
        PrefsManager.getInstance().putInt(SP_KEY_USER_AGE, age)
    }

    fun setUserAge(age: Int) {
        saveUserAge(age)
    }

    fun getNickName(): String {
        var nickName = userInfo.userNickName ?: ""
        if (nickName.isBlank()) {
            // A missing name becomes the last six digits of the current time, e.g. 1700000123456
            // gives "123456", and is persisted so later calls return the same name.
            nickName = System.currentTimeMillis().toString().takeLast(6)
            userInfo.userNickName = nickName
            saveUserInfo()
        }
        if (!Account2.isLoggedIn()) {
            // Signed-out users get the name passed through a format string resource.
            nickName = String.format(ResUtils.getString2(R.string.joy_mine_001), nickName)
        }
        return nickName
    }

    fun getHeadImg(): String {
        return userInfo.userHeadImg ?: ""
    }

    init {
        PrefsManager.getInstance().getInt(SP_KEY_USER_AGE, -1)
    }

    /** The user's gender as the store requests send it (same as [getGender]). */
    val gender: Int
        /**
         * The JvmName keeps this getter's JVM name from clashing with the getGender() function.
         */
        @JvmName("readGender") get() = getGender()

    /** The user's avatar URL (same as [getHeadImg]). */
    val headImg: String
        @JvmName("readHeadImg") get() = getHeadImg()
}
