/*
 * Builds a dialog fragment for a tag with a cancel callback, and decides from queue, id and
 * current count whether it should show.
 */
package com.daltedex.literaturemodule.dialog;

import com.daltedex.literaturemodule.global.base.BaseDialogFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface DialogFactory {
    BaseDialogFragment createDialog(String dialogTag, Function0<Unit> onCancel);

    boolean shouldShow(int queue, int id, int curCount);
}
