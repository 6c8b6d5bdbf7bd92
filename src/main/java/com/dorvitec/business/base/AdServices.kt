package com.dorvitec.business.base

import com.dorvitec.business.core.AdManager
import com.dorvitec.business.wwkk

/** The ad services of the base screens (splash, main screen stay and exit material). */
fun wwkk.Services.getAdManager(): AdManager = AdManager.instance
