package com.garsalia.components.info.util;

/**
 * Mobile country codes (MCC) of countries.
 */
public final class MccCodes {

    /**
     * No public constructor. Every getter is reached through instance.
     */
    private MccCodes() {
    }

    /**
     * Each getter returns the shared static array, not a copy. A caller that writes into it
     * changes the codes for the whole process.
     */
    public final String[] getUnitedStatesMccs() {
        return unitedStatesMccs;
    }

    public final String[] getGermanyMccs() {
        return germanyMccs;
    }

    public final String[] getNetherlandsMccs() {
        return netherlandsMccs;
    }

    public final String[] getBelgiumMccs() {
        return belgiumMccs;
    }

    public final String[] getLuxembourgMccs() {
        return luxembourgMccs;
    }

    public final String[] getFranceMccs() {
        return franceMccs;
    }

    public final String[] getItalyMccs() {
        return italyMccs;
    }

    public final String[] getDenmarkMccs() {
        return denmarkMccs;
    }

    public final String[] getUnitedKingdomMccs() {
        return unitedKingdomMccs;
    }

    public final String[] getIrelandMccs() {
        return irelandMccs;
    }

    public final String[] getGreeceMccs() {
        return greeceMccs;
    }

    public final String[] getSpainMccs() {
        return spainMccs;
    }

    public final String[] getPortugalMccs() {
        return portugalMccs;
    }

    public final String[] getSwedenMccs() {
        return swedenMccs;
    }

    public final String[] getFinlandMccs() {
        return finlandMccs;
    }

    public final String[] getAustriaMccs() {
        return austriaMccs;
    }

    public final String[] getCyprusMccs() {
        return cyprusMccs;
    }

    public final String[] getEstoniaMccs() {
        return estoniaMccs;
    }

    public final String[] getLatviaMccs() {
        return latviaMccs;
    }

    public final String[] getLithuaniaMccs() {
        return lithuaniaMccs;
    }

    public final String[] getPolandMccs() {
        return polandMccs;
    }

    public final String[] getCzechMccs() {
        return czechMccs;
    }

    public final String[] getSlovakiaMccs() {
        return slovakiaMccs;
    }

    public final String[] getSloveniaMccs() {
        return sloveniaMccs;
    }

    public final String[] getHungaryMccs() {
        return hungaryMccs;
    }

    public final String[] getMaltaMccs() {
        return maltaMccs;
    }

    public final String[] getRomaniaMccs() {
        return romaniaMccs;
    }

    public final String[] getBulgariaMccs() {
        return bulgariaMccs;
    }

    public final String[] getCroatiaMccs() {
        return croatiaMccs;
    }

    public final String[] getIcelandMccs() {
        return icelandMccs;
    }

    public final String[] getLiechtensteinMccs() {
        return liechtensteinMccs;
    }

    public final String[] getNorwayMccs() {
        return norwayMccs;
    }

    public final String[] getSwitzerlandMccs() {
        return switzerlandMccs;
    }

    /**
     * Codes are three-character strings, so compare them as strings, for example
     * "310".equals(mcc). The United States spans seven consecutive codes, 310 through 316.
     */
    private static final String[] unitedStatesMccs = new String[] { "310", "311", "312", "313", "314", "315", "316" };

    /**
     * From here on, the order matches CountryGroups.getEuropeanCountries, with one array per
     * country, starting with Germany.
     */
    private static final String[] germanyMccs = new String[] { "262" };

    private static final String[] netherlandsMccs = new String[] { "204" };

    private static final String[] belgiumMccs = new String[] { "206" };

    private static final String[] luxembourgMccs = new String[] { "270" };

    private static final String[] franceMccs = new String[] { "208" };

    private static final String[] italyMccs = new String[] { "222" };

    private static final String[] denmarkMccs = new String[] { "238" };

    /**
     * The United Kingdom is the only other country here with more than one code: 234 and 235.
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

    /**
     * Last European entry. When adding a country, add its array, a getter, and the matching entry
     * in CountryGroups.
     */
    private static final String[] switzerlandMccs = new String[] { "228" };

    /**
     * Sole instance. The class holds no per-instance state.
     */
    public static final MccCodes instance = new MccCodes();
}
