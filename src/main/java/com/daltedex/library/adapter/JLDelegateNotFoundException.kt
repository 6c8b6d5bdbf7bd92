package com.daltedex.library.adapter

/**
 * Unchecked exception whose message names the item class that lacks a registered delegate.
 */
class JLDelegateNotFoundException(clazz: Class<*>) :
    RuntimeException("Have you registered the ${clazz.name} type and its delegate or binder?")
