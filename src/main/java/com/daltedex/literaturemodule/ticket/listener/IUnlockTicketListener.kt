package com.daltedex.literaturemodule.ticket.listener

/** Told by UnlockTicketDelegate whether unlocking with tickets went on (true) or ended (false). */
interface IUnlockTicketListener {
    fun onResult(result: Boolean)
}
