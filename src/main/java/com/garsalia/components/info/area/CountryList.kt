/*
 * Lists the supported countries as CountryInfo entries, each giving a two-letter lowercase country
 * code, a locale tag, the mobile country codes it matches and a localized display name. Most
 * values are fixed strings in the entry itself; a few locale tags, and every MCC array, come from
 * LocaleTags or MccCodes getters. Display names are read from string resources on each call, so
 * they follow whatever Context is passed. Declaration order sets each entry's ordinal and the
 * order that values() returns.
 */
package com.garsalia.components.info.area

import android.content.Context
import com.garsalia.components.info.R
import com.garsalia.components.info.util.LocaleTags
import com.garsalia.components.info.util.MccCodes

/**
 * Each constant overrides the same four getters in its own body instead of passing constructor
 * arguments, so adding a country means writing a new body with all four overrides.
 */
enum class CountryList : CountryInfo {

    /**
     * Constant names are matched exactly by valueOf, so lookups by name must use spellings such as
     * United_States and Czech_Republic as written.
     */
    United_States {
        override fun getCountryCode(): String = "us"
        // Only this entry, German, Netherlands and United_Kingdom take their tag from LocaleTags;
        // every other entry hard-codes it, so editing LocaleTags changes just these four.
        override fun getLocale(): String = LocaleTags.usTag
        // The MCC array is fetched from MccCodes on every call rather than held in the enum.
        override fun getCountryMcc(): Array<String> = MccCodes.getUnitedStatesMccs()
        // getString resolves against the passed Context's configuration, so the same entry can
        // return different text under different locales.
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_United_States)
    },
    /**
     * Code "de" is also the language part of the Austria and Liechtenstein tags ("de-at",
     * "de-li"), so a country code and a tag's language must not be treated as naming the same
     * entry.
     */
    German {
        override fun getCountryCode(): String = "de"
        override fun getLocale(): String = LocaleTags.deTag
        override fun getCountryMcc(): Array<String> = MccCodes.getGermanyMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_German)
    },
    Netherlands {
        override fun getCountryCode(): String = "nl"
        override fun getLocale(): String = LocaleTags.nlTag
        override fun getCountryMcc(): Array<String> = MccCodes.getNetherlandsMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Netherlands)
    },
    /**
     * Belgium, Luxembourg, France and Switzerland all use French tags ("fr-be", "fr-lu", "fr-fr",
     * "fr-ch"); only the region part after the hyphen tells them apart.
     */
    Belgium {
        override fun getCountryCode(): String = "be"
        override fun getLocale(): String = "fr-be"
        override fun getCountryMcc(): Array<String> = MccCodes.getBelgiumMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Belgium)
    },
    Luxembourg {
        override fun getCountryCode(): String = "lu"
        override fun getLocale(): String = "fr-lu"
        override fun getCountryMcc(): Array<String> = MccCodes.getLuxembourgMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Luxembourg)
    },
    /**
     * Here language and region both repeat the country code, as in "it-it", "es-es", "pl-pl" and
     * "hu-hu".
     */
    France {
        override fun getCountryCode(): String = "fr"
        override fun getLocale(): String = "fr-fr"
        override fun getCountryMcc(): Array<String> = MccCodes.getFranceMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_France)
    },
    Italy {
        override fun getCountryCode(): String = "it"
        override fun getLocale(): String = "it-it"
        override fun getCountryMcc(): Array<String> = MccCodes.getItalyMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Italy)
    },
    /**
     * The language subtag "da" differs from the code "dk"; Greece ("el"), Sweden ("sv"), Estonia
     * ("et"), Czech_Republic ("cs"), Slovenia ("sl") and Norway ("nb") differ too, so a tag cannot
     * be built by doubling the country code.
     */
    Denmark {
        override fun getCountryCode(): String = "dk"
        override fun getLocale(): String = "da-dk"
        override fun getCountryMcc(): Array<String> = MccCodes.getDenmarkMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Denmark)
    },
    /**
     * The code is "gb", the ISO 3166 alpha-2 form, not "uk".
     */
    United_Kingdom {
        override fun getCountryCode(): String = "gb"
        override fun getLocale(): String = LocaleTags.englishTag
        override fun getCountryMcc(): Array<String> = MccCodes.getUnitedKingdomMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_United_Kingdom)
    },
    /**
     * Ireland and Malta hard-code English tags ("en-ie", "en-mt"), unlike United_Kingdom, whose
     * tag comes from LocaleTags.englishTag.
     */
    Ireland {
        override fun getCountryCode(): String = "ie"
        override fun getLocale(): String = "en-ie"
        override fun getCountryMcc(): Array<String> = MccCodes.getIrelandMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Ireland)
    },
    Greece {
        override fun getCountryCode(): String = "gr"
        override fun getLocale(): String = "el-gr"
        override fun getCountryMcc(): Array<String> = MccCodes.getGreeceMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Greece)
    },
    Spain {
        override fun getCountryCode(): String = "es"
        override fun getLocale(): String = "es-es"
        override fun getCountryMcc(): Array<String> = MccCodes.getSpainMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Spain)
    },
    Portugal {
        override fun getCountryCode(): String = "pt"
        override fun getLocale(): String = "pt-pt"
        override fun getCountryMcc(): Array<String> = MccCodes.getPortugalMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Portugal)
    },
    Sweden {
        override fun getCountryCode(): String = "se"
        override fun getLocale(): String = "sv-se"
        override fun getCountryMcc(): Array<String> = MccCodes.getSwedenMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Sweden)
    },
    Finland {
        override fun getCountryCode(): String = "fi"
        override fun getLocale(): String = "fi-fi"
        override fun getCountryMcc(): Array<String> = MccCodes.getFinlandMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Finland)
    },
    Austria {
        override fun getCountryCode(): String = "at"
        override fun getLocale(): String = "de-at"
        override fun getCountryMcc(): Array<String> = MccCodes.getAustriaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Austria)
    },
    /**
     * Cyprus shares the "el" language with Greece; only the region part "cy" versus "gr" separates
     * the two tags.
     */
    Cyprus {
        override fun getCountryCode(): String = "cy"
        override fun getLocale(): String = "el-cy"
        override fun getCountryMcc(): Array<String> = MccCodes.getCyprusMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Cyprus)
    },
    Estonia {
        override fun getCountryCode(): String = "ee"
        override fun getLocale(): String = "et-ee"
        override fun getCountryMcc(): Array<String> = MccCodes.getEstoniaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Estonia)
    },
    Latvia {
        override fun getCountryCode(): String = "lv"
        override fun getLocale(): String = "lv-lv"
        override fun getCountryMcc(): Array<String> = MccCodes.getLatviaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Latvia)
    },
    Lithuania {
        override fun getCountryCode(): String = "lt"
        override fun getLocale(): String = "lt-lt"
        override fun getCountryMcc(): Array<String> = MccCodes.getLithuaniaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Lithuania)
    },
    Poland {
        override fun getCountryCode(): String = "pl"
        override fun getLocale(): String = "pl-pl"
        override fun getCountryMcc(): Array<String> = MccCodes.getPolandMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Poland)
    },
    Czech_Republic {
        override fun getCountryCode(): String = "cz"
        override fun getLocale(): String = "cs-cz"
        override fun getCountryMcc(): Array<String> = MccCodes.getCzechMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Czech_Republic)
    },
    /**
     * Slovakia's code "sk" and Slovenia's "si" start alike, and Slovenia's language "sl" matches
     * neither code.
     */
    Slovakia {
        override fun getCountryCode(): String = "sk"
        override fun getLocale(): String = "sk-sk"
        override fun getCountryMcc(): Array<String> = MccCodes.getSlovakiaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Slovakia)
    },
    Slovenia {
        override fun getCountryCode(): String = "si"
        override fun getLocale(): String = "sl-si"
        override fun getCountryMcc(): Array<String> = MccCodes.getSloveniaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Slovenia)
    },
    Hungary {
        override fun getCountryCode(): String = "hu"
        override fun getLocale(): String = "hu-hu"
        override fun getCountryMcc(): Array<String> = MccCodes.getHungaryMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Hungary)
    },
    Malta {
        override fun getCountryCode(): String = "mt"
        override fun getLocale(): String = "en-mt"
        override fun getCountryMcc(): Array<String> = MccCodes.getMaltaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Malta)
    },
    /**
     * Romania, Bulgaria and Croatia follow the doubled pattern ("ro-ro", "bg-bg", "hr-hr"), where
     * the tag's language equals the country code.
     */
    Romania {
        override fun getCountryCode(): String = "ro"
        override fun getLocale(): String = "ro-ro"
        override fun getCountryMcc(): Array<String> = MccCodes.getRomaniaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Romania)
    },
    Bulgaria {
        override fun getCountryCode(): String = "bg"
        override fun getLocale(): String = "bg-bg"
        override fun getCountryMcc(): Array<String> = MccCodes.getBulgariaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Bulgaria)
    },
    Croatia {
        override fun getCountryCode(): String = "hr"
        override fun getLocale(): String = "hr-hr"
        override fun getCountryMcc(): Array<String> = MccCodes.getCroatiaMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Croatia)
    },
    Iceland {
        override fun getCountryCode(): String = "is"
        override fun getLocale(): String = "is-is"
        override fun getCountryMcc(): Array<String> = MccCodes.getIcelandMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Iceland)
    },
    /**
     * This tag "de-li" is hard-coded, as is Austria's, so changing LocaleTags.deTag affects German
     * alone.
     */
    Liechtenstein {
        override fun getCountryCode(): String = "li"
        override fun getLocale(): String = "de-li"
        override fun getCountryMcc(): Array<String> = MccCodes.getLiechtensteinMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Liechtenstein)
    },
    /**
     * Splitting "nb-no" at the hyphen yields "nb", not this entry's code "no".
     */
    Norway {
        override fun getCountryCode(): String = "no"
        override fun getLocale(): String = "nb-no"
        override fun getCountryMcc(): Array<String> = MccCodes.getNorwayMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Norway)
    },
    /**
     * Switzerland carries only the French tag "fr-ch", so a Swiss tag in another language, e.g.
     * "de-ch", will not equal this entry's getLocale value.
     */
    Switzerland {
        override fun getCountryCode(): String = "ch"
        override fun getLocale(): String = "fr-ch"
        override fun getCountryMcc(): Array<String> = MccCodes.getSwitzerlandMccs()
        override fun getName(context: Context): String =
            context.getString(R.string.country_name_Switzerland)
    },
}
