package com.dorvitec.business.policy

/** The privacy policy module, set up at start. */
interface PolicyModule {
    fun init()
}
