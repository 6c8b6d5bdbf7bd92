/*
 * Builds a JLMultiEndpoint from delegates; callers are expected to use the returned object.
 */
package com.daltedex.library.adapter;

import androidx.annotation.CheckResult;

public interface MultiEndpointFactory<T> {

    @CheckResult JLMultiEndpoint<T> createMultiEndpoint(ViewInflatingDelegate<T, ?>... delegates);

}
