/*
 * Reports whether an operation succeeded through a single boolean callback.
 */
package com.daltedex.literaturemodule.ticket.callback;

public interface TicketCallback {
    public void onResult(boolean success);
}
