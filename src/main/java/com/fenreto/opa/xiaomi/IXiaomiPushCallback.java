package com.fenreto.opa.xiaomi;

/** A Xiaomi push channel registered with MiPushClientWrapper. */
public interface IXiaomiPushCallback {
}
