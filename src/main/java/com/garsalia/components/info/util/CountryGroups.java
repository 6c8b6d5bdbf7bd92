/*
 * Groups CountryInfo entries into region arrays that are built once in static fields and read
 * through the singleton instance. The United States group has one entry and the European group has
 * thirty-two. The European countries appear in the same order as the per-country getters in
 * MccCodes, so the two lists can be checked side by side when a country is added or removed.
 */
package com.garsalia.components.info.util;

import com.garsalia.components.info.area.CountryInfo;
import com.garsalia.components.info.area.CountryList;

/**
 * 国家分组
 */
public final class CountryGroups {

    private CountryGroups() {
    }

    /**
     * 获取美国的国家列表
     * 
     * @return 美国的国家列表
     */
    public final CountryInfo[] getUnitedStatesCountries() {
        // This returns the static array itself, not a copy. A caller that writes into it changes
        // the group for every later caller.
        return unitedStatesCountries;
    }

    /**
     * 获取欧洲的国家列表
     * 
     * @return 欧洲的国家列表
     */
    public final CountryInfo[] getEuropeanCountries() {
        // The shared array is returned as is, so callers must treat it as read-only. Lookups by
        // country have to scan all thirty-two entries, because the order carries no meaning.
        return europeanCountries;
    }

    private static final CountryInfo[] unitedStatesCountries = new CountryInfo[] { CountryList.United_States };

    /**
     * There are thirty-two entries. The trailing comma before the closing brace is legal Java and
     * adds no element. Static fields initialize in text order, so this array exists before
     * instance is created below.
     */
    private static final CountryInfo[] europeanCountries = new CountryInfo[] { CountryList.German, CountryList.Netherlands, CountryList.Belgium,
                                                                                CountryList.Luxembourg, CountryList.France, CountryList.Italy, CountryList.Denmark,
                                                                                CountryList.United_Kingdom, CountryList.Ireland,
                                                                                CountryList.Greece,
                                                                                CountryList.Spain, CountryList.Portugal, CountryList.Sweden,
                                                                                CountryList.Finland, CountryList.Austria, CountryList.Cyprus,
                                                                                CountryList.Estonia, CountryList.Latvia,
                                                                                CountryList.Lithuania, CountryList.Poland, CountryList.Czech_Republic,
                                                                                CountryList.Slovakia, CountryList.Slovenia,
                                                                                CountryList.Hungary,
                                                                                CountryList.Malta,
                                                                                CountryList.Romania, CountryList.Bulgaria, CountryList.Croatia,
                                                                                CountryList.Iceland, CountryList.Liechtenstein, CountryList.Norway, CountryList.Switzerland,
                                                                                };

    /**
     * The constructor is private, so this is the only CountryGroups object. Its getters read the
     * static arrays, so they work as soon as the class is loaded.
     */
    public static final CountryGroups instance = new CountryGroups();

}
