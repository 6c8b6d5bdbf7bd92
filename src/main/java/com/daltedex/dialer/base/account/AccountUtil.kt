package com.daltedex.dialer.base.account

/** The signed-in account for the screens: the same account [Account2] and [AccountManager] keep. */
object AccountUtil {
    /** The token the server takes as _token / auth_token (empty when signed out). */
    @JvmStatic
    fun getAuthToken(): String = Account2.getToken().orEmpty()

    @JvmStatic
    fun getToken(): String = getAuthToken()

    /** Same as [getAuthToken]. */
    val token: String
        @JvmName("readToken") get() = getAuthToken()

    @JvmStatic
    fun getPlatform(): String = Account2.getPlatform().orEmpty()

    @JvmStatic
    fun isLoggedIn(): Boolean = Account2.isLoggedIn()

    @JvmStatic
    fun isLogged(): Boolean = isLoggedIn()

    @JvmStatic
    fun addListener(listener: AccountListener) = Account2.addListener(listener)

    @JvmStatic
    fun removeListener(listener: AccountListener?) = Account2.removeListener(listener)
}
