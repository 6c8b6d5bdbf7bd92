/*
 * Holds the operator country codes and locale tags that ServerLocator maps to Region.EU and
 * Region.AP. Anything not listed resolves to Region.US.
 */
package com.dorvitec.business.locating

import java.util.Arrays
import java.util.Locale

object RegionCodes {

    private val euMccs: Array<String>;
    private val apMccs: Array<String>;
    private val euLocales: Array<String>;
    private val apLocales: Array<String>;

    init {
        Locale.CHINA.toString().replace("_", "-")
        Locale.US.toString().replace("_", "-")

        // Each entry is a three-digit code, compared with the first three characters of the
        // network operator string.
        euMccs = arrayOf("232","206","284","280","219","230","238","248","244","208","262",
            "202","216","272","222","247","246","270","278","204","260","268","226","231","293","214","240","234","235","250","257","255")
        apMccs = arrayOf("452","457","456","520","414","502","525","510","528","515","514", "404","405","466")

        // The tags follow the NetworkLocale.getLocaleTag form: lowercase language, a hyphen, then
        // the lowercase country.
        euLocales = arrayOf("de-at", "fr-be", "nl-be", "bg-bg", "el-cy", "hr-hr", "cs-cz", "da-dk", "et-ee", "fi-fi", "fr-fr", "de-de", "el-gr", "hu-hu", "en-ie",
            "ga-ie", "it-it", "lv-lv", "lt-lt", "fr-lu", "de-lu", "en-mt", "mt-mt", "nl-nl", "pl-pl", "pt-pt", "ro-ro", "sk-sk", "sl-si", "ca-es", "es-es", "sv-se",
        "en-gb", "ru-ru", "be-by", "uk-ua")
        apLocales = arrayOf("vi-vn", "lo-la", "km-kh", "th-th", "my-mm", "ms-my", "en-sg", "zh-sg", "in-id", "ms-bn", "en-ph", "en-in", "hi-in", "zh-tw")


        // The sort is required because ServerLocator looks values up with Arrays.binarySearch,
        // which gives undefined results on unsorted arrays.
        Arrays.sort(euMccs)
        Arrays.sort(apMccs)
        Arrays.sort(euLocales)
        Arrays.sort(apLocales)
    }

    /**
     * These getters return the internal arrays themselves, so writing into one would break the
     * sort order that the binary searches rely on.
     */
    fun getApLocales(): Array<String> {
        return apLocales
    }

    fun getEuLocales(): Array<String> {
        return euLocales;
    }

    fun getApMccs(): Array<String> {
        return this.apMccs
    }

    fun getEuMccs(): Array<String> {
        return this.euMccs
    }
}
