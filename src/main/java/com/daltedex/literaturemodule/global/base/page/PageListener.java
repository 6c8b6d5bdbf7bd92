/*
 * A single no-argument callback that implementers run when a page resumes.
 */
package com.daltedex.literaturemodule.global.base.page;

public interface PageListener {

    void onPageResumed();
}
