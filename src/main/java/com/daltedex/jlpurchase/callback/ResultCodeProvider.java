/*
 * Declares one getter by which an object exposes an integer result code.
 */
package com.daltedex.jlpurchase.callback;

public interface ResultCodeProvider {

    int getResultCode();
}
