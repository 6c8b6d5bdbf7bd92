// Stand-in for youth Banner 1.4 (com.youth.banner), which Maven Central does not serve (1.4 was on
// JCenter only; the 2.x on Central is a different API). Names made of one letter or ending in _2
// are the shortened names the app's callers use.
package com.youth.banner.g;

/** Shortened OnBannerListener: a(position) when a page is tapped (position in the image list). */
public interface b_2 {
    void a(int position);
}
