/*
 * Marker presenter type that adds nothing beyond the inherited MvpLifecycle hooks.
 */
package com.daltedex.literaturemodule.book.ranking;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface RankingPresenterBase extends MvpLifecycle {
}
