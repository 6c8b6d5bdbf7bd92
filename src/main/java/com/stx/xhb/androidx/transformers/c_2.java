/*
 * Base ViewPager page transformer that computes each page's offset from the layout and dispatches
 * the page to one of three abstract methods by range. A static factory maps each Transformer
 * constant to a concrete subclass.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class c_2 implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // The offset needs the pager's width, scroll and padding, so pages whose parent is not a
        // ViewPager are left untouched.
        if (!(page.getParent() instanceof ViewPager)) return;
        float pagePosition = a((ViewPager) page.getParent(), page);
        // Below -1 and above 1 both go to a, [-1, 0] goes to b and (0, 1] goes to c. A NaN or
        // infinity from a zero-width pager also ends up in a.
        if (pagePosition < -1) {
            a(page, pagePosition);
        } else if (pagePosition <= 0) {
            b(page, pagePosition);
        } else if (pagePosition <= 1) {
            c(page, pagePosition);
        } else { //(1,+Infinity]
            a(page, pagePosition);
        }

    }

    public abstract void a(View view, float position);

    public abstract void b(View view, float position);

    public abstract void c(View view, float position);

    public static c_2 a(Transformer transformer) {
        // A null transformer throws NullPointerException at the switch; any constant not listed
        // falls through to e_2.
        switch (transformer) {
            case Depth:
                return new f_2();
            case Stack:
                return new k();
            case Scale:
                return new j();
            case ZoomFade:
                return new m();
            case Alpha:
                return new b_2();
            case ZoomCenter:
                return new l();
            case ZoomStack:
                return new o();
            case Flip:
                return new g();
            case Accordion:
                return new a_2();
            case Zoom:
                return new n();
            case Cube:
                return new d_2();
            case Rotate:
                return new i();
            case OverLap:
                return new h();
            default:
                return new e_2();
        }
    }

    private float a(ViewPager parent, View page) {
        // Offset is the page's left edge relative to the scrolled content, in units of content
        // width: width 1000, padding 0, left 2000 and scrollX 1500 give 0.5, so c runs.
        int clientWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        return (float) (page.getLeft() - parent.getScrollX() - parent.getPaddingLeft()) / clientWidth;
    }

}
