package com.daltedex.library.adjust

/** The request signer's view of the campaign language: the one [CampaignConfig] resolves. */
object LanguageManager {
    @JvmStatic
    fun getLanguageTypeOrDefault(): String = CampaignConfig.getLanguageTypeOrDefault()
}
