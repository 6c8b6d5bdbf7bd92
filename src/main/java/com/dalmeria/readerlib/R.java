package com.dalmeria.readerlib;

public final class R {

    private R() {
    }
}
