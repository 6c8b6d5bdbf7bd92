// Stand-in for the Adjust SDK v4 (com.adjust.sdk), which Maven Central does not serve at the
// versions tried. Attribution comes from the Adjust servers, which this build never reaches, so
// no attribution ever arrives.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS
}
