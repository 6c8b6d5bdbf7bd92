/*
 * Combines two parent interfaces with paired callbacks for a b.f_2 and an internal g. For each of
 * the two types, overloads take a height and range, a boolean flag, or a flag with percent,
 * offset, height and range.
 */
package com.scwang.smartrefresh.layout.c;

import com.scwang.smartrefresh.layout.internal.g;

public interface c_2 extends e_2, f_2 {

    void a(com.scwang.smartrefresh.layout.b.f_2 footer, int height, int range);

    void a(com.scwang.smartrefresh.layout.b.f_2 footer, boolean flag);

    void a(com.scwang.smartrefresh.layout.b.f_2 footer, boolean flag, float percent, int offset, int height, int range);

    void a(g header, int height, int range);

    void a(g header, boolean flag);

    void a(g header, boolean flag, float percent, int offset, int height, int range);

    void b(com.scwang.smartrefresh.layout.b.f_2 footer, int height, int range);

    void b(g header, int height, int range);
}
