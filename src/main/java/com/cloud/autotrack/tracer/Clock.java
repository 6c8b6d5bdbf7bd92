/*
 * Pluggable time source; Tracer keeps one as its time provider and reads it through now().
 */
package com.cloud.autotrack.tracer;

public interface Clock {
    long now();
}
