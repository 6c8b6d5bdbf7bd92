package com.daltedex.literaturemodule.ticket.listener

import com.daltedex.literaturemodule.ticket.callback.TicketCallback

/**
 * Told by UnlockTicketDelegate whether unlocking with tickets went on (true) or ended (false): the
 * screens implement it as TicketCallback (onResult), so this is the same listener under the name the
 * delegate uses.
 */
typealias IUnlockTicketListener = TicketCallback
