/*
 * Lifecycle-aware callback for picking a label by title and id, for label loading and for hiding
 * the labels.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface StoreLabelCallback extends MvpLifecycle {

    void onLabelSelected(String title, int labelId);

    void onLabelLoaded(int gender, String sectionInId);

    void hideLabels();
}
