/*
 * Empty final class with no state or behaviour.
 */
package com.cloud.autotrack.tracer.collect;

public final class CollectHelper {
}
