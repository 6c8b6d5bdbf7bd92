/*
 * Maps each country, from the United States and the same thirty-two European countries as
 * CountryGroups, to its mobile country codes. The codes are kept as three-digit strings in static
 * arrays, and each static getter returns one array. A country can have more than one code: the
 * United States has seven and the United Kingdom has two, while every other country here has one.
 * So code that matches a network MCC must test every element of the array, not just the first.
 */
package com.garsalia.components.info.util;

/**
 * Mobile country codes (MCC) of countries.
 */
public final class MccCodes {

    /**
     * No public constructor. Every getter is static.
     */
    private MccCodes() {
    }

    /**
     * The getters use fields declared further down. Java allows this because a method body runs
     * only after the class's static initializers have finished. Each getter returns the shared
     * array itself, so writing into it changes the result for all callers.
     */
    public static String[] getUnitedStatesMccs() {
        return unitedStatesMccs;
    }

    public static String[] getGermanyMccs() {
        return germanyMccs;
    }

    public static String[] getNetherlandsMccs() {
        return netherlandsMccs;
    }

    public static String[] getBelgiumMccs() {
        return belgiumMccs;
    }

    public static String[] getLuxembourgMccs() {
        return luxembourgMccs;
    }

    public static String[] getFranceMccs() {
        return franceMccs;
    }

    public static String[] getItalyMccs() {
        return italyMccs;
    }

    public static String[] getDenmarkMccs() {
        return denmarkMccs;
    }

    public static String[] getUnitedKingdomMccs() {
        return unitedKingdomMccs;
    }

    public static String[] getIrelandMccs() {
        return irelandMccs;
    }

    public static String[] getGreeceMccs() {
        return greeceMccs;
    }

    public static String[] getSpainMccs() {
        return spainMccs;
    }

    public static String[] getPortugalMccs() {
        return portugalMccs;
    }

    public static String[] getSwedenMccs() {
        return swedenMccs;
    }

    public static String[] getFinlandMccs() {
        return finlandMccs;
    }

    public static String[] getAustriaMccs() {
        return austriaMccs;
    }

    public static String[] getCyprusMccs() {
        return cyprusMccs;
    }

    public static String[] getEstoniaMccs() {
        return estoniaMccs;
    }

    public static String[] getLatviaMccs() {
        return latviaMccs;
    }

    public static String[] getLithuaniaMccs() {
        return lithuaniaMccs;
    }

    public static String[] getPolandMccs() {
        return polandMccs;
    }

    public static String[] getCzechMccs() {
        return czechMccs;
    }

    public static String[] getSlovakiaMccs() {
        return slovakiaMccs;
    }

    public static String[] getSloveniaMccs() {
        return sloveniaMccs;
    }

    public static String[] getHungaryMccs() {
        return hungaryMccs;
    }

    public static String[] getMaltaMccs() {
        return maltaMccs;
    }

    public static String[] getRomaniaMccs() {
        return romaniaMccs;
    }

    public static String[] getBulgariaMccs() {
        return bulgariaMccs;
    }

    public static String[] getCroatiaMccs() {
        return croatiaMccs;
    }

    public static String[] getIcelandMccs() {
        return icelandMccs;
    }

    public static String[] getLiechtensteinMccs() {
        return liechtensteinMccs;
    }

    public static String[] getNorwayMccs() {
        return norwayMccs;
    }

    public static String[] getSwitzerlandMccs() {
        return switzerlandMccs;
    }

    /**
     * This array holds seven consecutive codes. For example, an MCC of "314" matches only when the
     * search reaches index 4, so matching on element 0 alone would miss every United States code
     * but "310".
     */
    private static final String[] unitedStatesMccs = new String[] { "310", "311", "312", "313", "314", "315", "316" };

    /**
     * This holds a single code, as do all the European arrays except the United Kingdom's. Compare
     * codes with String.equals: == on strings checks identity, not content.
     */
    private static final String[] germanyMccs = new String[] { "262" };

    private static final String[] netherlandsMccs = new String[] { "204" };

    private static final String[] belgiumMccs = new String[] { "206" };

    private static final String[] luxembourgMccs = new String[] { "270" };

    private static final String[] franceMccs = new String[] { "208" };

    private static final String[] italyMccs = new String[] { "222" };

    private static final String[] denmarkMccs = new String[] { "238" };

    /**
     * This is the only European country with two codes. A lookup for "235" finds it at index 1.
     */
    private static final String[] unitedKingdomMccs = new String[] { "234", "235" };

    private static final String[] irelandMccs = new String[] { "272" };

    private static final String[] greeceMccs = new String[] { "202" };

    private static final String[] spainMccs = new String[] { "214" };

    private static final String[] portugalMccs = new String[] { "268" };

    private static final String[] swedenMccs = new String[] { "240" };

    private static final String[] finlandMccs = new String[] { "244" };

    private static final String[] austriaMccs = new String[] { "232" };

    private static final String[] cyprusMccs = new String[] { "280" };

    private static final String[] estoniaMccs = new String[] { "248" };

    private static final String[] latviaMccs = new String[] { "247" };

    private static final String[] lithuaniaMccs = new String[] { "246" };

    private static final String[] polandMccs = new String[] { "260" };

    private static final String[] czechMccs = new String[] { "230" };

    private static final String[] slovakiaMccs = new String[] { "231" };

    private static final String[] sloveniaMccs = new String[] { "293" };

    private static final String[] hungaryMccs = new String[] { "216" };

    private static final String[] maltaMccs = new String[] { "278" };

    private static final String[] romaniaMccs = new String[] { "226" };

    private static final String[] bulgariaMccs = new String[] { "284" };

    private static final String[] croatiaMccs = new String[] { "219" };

    private static final String[] icelandMccs = new String[] { "274" };

    private static final String[] liechtensteinMccs = new String[] { "295" };

    private static final String[] norwayMccs = new String[] { "242" };

    private static final String[] switzerlandMccs = new String[] { "228" };

    /**
     * This object is built through the private constructor, but since every getter is static,
     * callers do not need it to reach the arrays.
     */
    public static final MccCodes instance = new MccCodes();
}
