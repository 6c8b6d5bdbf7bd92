package com.daltedex.literaturemodule.coin.delegate

import com.daltedex.literaturemodule.coin.listener.CoinChangeListener

/**
 * The coin side of the shorts player: balance, episode cost and the auto-unlock switch, kept by
 * [BookCoinDelegate], with listeners that hear of balance changes made here.
 */
object CoinDelegate {

    private val listeners = HashMap<Any, CoinChangeListener>()

    fun addListener(listener: CoinChangeListener) = bindListener(listener, listener)

    /** One listener per owner; binding the same owner again replaces it. */
    fun bindListener(owner: Any, listener: CoinChangeListener) {
        listeners[owner] = listener
    }

    fun removeListener(owner: Any) {
        listeners.remove(owner)
    }

    fun getCoinBalance(): Int = BookCoinDelegate.getBalance()

    /** The cost of the next episode. */
    fun getUnlockCost(): Int = BookCoinDelegate.getCurrentEpisodeCost()

    fun isAutoUnlock(): Boolean = BookCoinDelegate.isShortAutoUnlock()

    fun setAutoUnlock(autoUnlock: Boolean) {
        BookCoinDelegate.setShortAutoUnlock(autoUnlock)
        HashMap(listeners).values.forEach { it.onCoinStateRefresh() }
    }

    /** Episodes are unlocked with coins once shorts were unlocked with auto unlock on. */
    fun isCoinUnlockEnabled(): Boolean = BookCoinDelegate.isEpisodeUnlocked()

    fun isCoinSufficient(): Boolean = getCoinBalance() >= getUnlockCost()

    /** The next episode unlocks by itself: auto unlock on and enough coins. */
    fun isAutoUnlockReady(): Boolean = isCoinUnlockEnabled() && isCoinSufficient()

    /** Stores the new balance (type as in [BookCoinDelegate.updateBalance]) and tells the listeners. */
    fun updateCoinBalance(newBalance: Int, type: Int) {
        val change = newBalance - getCoinBalance()
        BookCoinDelegate.updateBalance(newBalance, type)
        HashMap(listeners).values.forEach { it.onCoinBalanceChanged(newBalance, change) }
    }
}
