/*
 * Generic single-method callback that receives one value of type T.
 */
package com.daltedex.library.callback;

public interface Callback<T> {
    void call(T value);
}
