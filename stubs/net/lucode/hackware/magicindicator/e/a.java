// Stand-in for MagicIndicator 1.7 (net.lucode.hackware.magicindicator), which Maven Central does not
// serve (it is published on JitPack only). Names ending in _2 or made of one letter are the
// shortened names the app's callers use.
package net.lucode.hackware.magicindicator.e;

/** The other shortened name of the ARGB colour evaluator. */
public final class a {
    private a() {
    }

    public static int a(float fraction, int startValue, int endValue) {
        return a_2.a(fraction, startValue, endValue);
    }
}
