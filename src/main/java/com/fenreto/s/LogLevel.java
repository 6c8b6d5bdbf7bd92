package com.fenreto.s;

/** Level of a line of the SDKs' log. */
public enum LogLevel {
    V, D, I, W, E
}
