package com.daltedex.library.net.model

/**
 * The data of a server call that only reports that it ran (shelf upload, virtual serial): the
 * callers read nothing from it beyond the envelope's codes.
 */
class ActionResult
