/*
 * Pairs any non-null value with a DataWrapperKind tag; both are read-only.
 */
package com.daltedex.literaturemodule.global

class DataWrapper(val value: Any, val kind:DataWrapperKind)
