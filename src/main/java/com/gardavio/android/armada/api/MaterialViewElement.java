/*
 * Six view-element constants. Declaration order fixes their ordinals.
 */
package com.gardavio.android.armada.api;

public enum MaterialViewElement {
    CTA, MV, IC,
    TT, DCRT, TT_B
}
