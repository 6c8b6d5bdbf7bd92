/*
 * Declares a class whose only content is a private string field in its companion object.
 */
package com.cloud.autotrack.tracer.collect

class CollectHolder {
    companion object {
        private var EMPTY = ""
    }
}
