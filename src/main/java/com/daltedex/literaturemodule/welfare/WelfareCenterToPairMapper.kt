/*
 * Turns a welfare-center result into a stream of that result paired with a new-book result. It
 * fetches new books only when the center lists a new_book task.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import io.reactivex.ObservableSource
import io.reactivex.Observable
import io.reactivex.functions.Function
import kotlin.Pair

object WelfareCenterToPairMapper :
        Function<WelfareCenterResult, ObservableSource<out Pair<WelfareCenterResult, WelfareBookResult>>> {
    override fun apply(t: WelfareCenterResult): ObservableSource<out Pair<WelfareCenterResult, WelfareBookResult>> {
        val welfareCenterO = Observable.just(t)
        // Only the first reading_benefits module and that module's first new_book task are
        // checked, and null acts or tasks count as no task.
        val newBookTask = t.acts?.firstOrNull { it.moduleType == "reading_benefits" }
                ?.tasks?.firstOrNull { it.taskType == "new_book" }
        val newBookListO = if (newBookTask != null) {
            WelfareManager.mService.fetchNewBooks()
        } else {
            // An empty WelfareBookResult still lets zip emit one pair when there is no task.
            Observable.just(WelfareBookResult())
        }
        return Observable.zip(welfareCenterO, newBookListO, PairZipper)
    }
}
