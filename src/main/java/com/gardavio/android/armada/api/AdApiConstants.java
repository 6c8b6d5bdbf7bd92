/*
 * Declares a final class that has no members.
 */
package com.gardavio.android.armada.api;

public final class AdApiConstants {
}
