/*
 * Holds an unlock-ticket account parsed by Gson: a list of ticket entries and a count, plus a
 * private baseline time that lets remaining times be aged locally. updateTimestamp sets that
 * baseline, and getLatestExpireInSec and checkInvalidTicket subtract the seconds since then from
 * each remainTime, so the baseline should be set when remainTime values are fresh. The last list
 * entry is the one read as the latest, and updateTicketNum trims counts starting from that end.
 * Parceling writes a presence flag, the list size, each ticket and the count; the baseline is not
 * parceled.
 */
package com.daltedex.literaturemodule.ticket.bean

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock

import com.google.gson.annotations.SerializedName

/**
 * 解锁券账户信息
 */
data class UnlockTicketAccount(
    @SerializedName("coupons")
    var ticketList: List<UnlockTicketInfo>? = null,
    @SerializedName("count")
    var count: Int = 0,
) : Parcelable {
    /**
     * Baseline in milliseconds from elapsedRealtime; until updateTimestamp runs it stays 0, so
     * elapsed time counts from device boot.
     */
    private var mTimestamp: Long = 0

    fun updateTimestamp() {
        mTimestamp = SystemClock.elapsedRealtime()
    }

    /**
     * Example: the last ticket's remainTime is 300 and 120 s have passed, giving 180; after 400 s
     * the result is clamped to 0.
     */
    fun getLatestExpireInSec(): Long {
        val elapsedSec = (SystemClock.elapsedRealtime() - mTimestamp) / 1000
        val latestExpireSec = ticketList?.lastOrNull()?.remainTime ?: 0L
        return (latestExpireSec - elapsedSec).coerceAtLeast(0)
    }

    /**
     * Sums ticketNum over every entry whose remainTime equals the last entry's. Example:
     * remainTimes [100, 300, 300] with nums [2, 1, 4] give 5. An empty or null list gives 0.
     */
    fun getLatestTicketNum(): Int {
        val latestExpireInSec = ticketList?.lastOrNull()?.remainTime
        return ticketList?.filter {
            latestExpireInSec == it.remainTime
        }?.sumOf { it.ticketNum } ?: 0
    }

    /**
     * Changes ticket objects in place. Example: nums [3, 2, 4] with num 5 become 4 (remaining 1),
     * then 1 (remaining 0), then 0. The zero entry is then dropped, leaving [1, 4].
     */
    fun updateTicketNum(num: Int) {
        var remainNum = num
        if (ticketList == null || ticketList!!.isEmpty()) return
        // Distribute the remaining count over the tickets, starting from the last one
        for (i in ticketList!!.lastIndex downTo 0) {
            val ticket = ticketList!![i]
            ticket.ticketNum = ticket.ticketNum.coerceAtMost(remainNum)
            remainNum -= ticket.ticketNum
        }
        ticketList = ticketList!!.filter {
            it.ticketNum > 0
        }
    }

    /**
     * Whole seconds elapsed, truncated. A ticket is dropped once its remainTime is no longer
     * greater than this value.
     */
    fun checkInvalidTicket() {
        if (ticketList == null || ticketList!!.isEmpty()) return
        val elapsedSec = (SystemClock.elapsedRealtime() - mTimestamp) / 1000
        ticketList = ticketList!!.filter {
            it.remainTime > elapsedSec
        }
    }

    fun getAllTicketNum(): Int {
        return ticketList?.sumOf { it.ticketNum } ?: 0
    }

    fun getAllTicketOriginNum(): Int {
        return ticketList?.sumOf { it.originTicketNum } ?: 0
    }

    fun getAllTicketRewardCoins(): Int {
        // Example: tickets (origin 2, reward 10) and (origin 3, reward 5) give 20 + 15 = 35.
        return ticketList?.sumOf { it.originTicketNum * it.rewardCoinNum } ?: 0
    }

    fun isEmpty(): Boolean {
        return ticketList == null || ticketList!!.isEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Layout: 1, size, then each ticket inline; or a single 0 for a null list. The count
        // follows in both cases.
        ticketList?.apply {
            dest.writeInt(1)
            dest.writeInt(size)
            for (ticket in this) {
                ticket.writeToParcel(dest, 0)
            }
        } ?: dest.writeInt(0)

        dest.writeInt(count)
    }

    class UnlockTicketAccountCreator : Parcelable.Creator<UnlockTicketAccount> {
        override fun createFromParcel(source: Parcel): UnlockTicketAccount {
            // Reads in the same order writeToParcel writes, so the count is read only after every
            // ticket.
            val ticketList = if (source.readInt() != 0) {
                val size = source.readInt()
                ArrayList<UnlockTicketInfo>(size).apply {
                    repeat(size) {
                        add(UnlockTicketInfo.CREATOR.createFromParcel(source))
                    }
                }
            } else {
                null
            }

            return UnlockTicketAccount(
                ticketList = ticketList,
                count = source.readInt()
            )
        }

        override fun newArray(size: Int): Array<UnlockTicketAccount?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = UnlockTicketAccountCreator()
    }
}
