/*
 * Combines a welfare-center result and a new-book result into one Pair for Observable.zip in
 * WelfareCenterToPairMapper. The center result is first and the book result is second.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import io.reactivex.functions.BiFunction
import kotlin.Pair

object PairZipper: BiFunction<WelfareCenterResult, WelfareBookResult, Pair<WelfareCenterResult, WelfareBookResult>> {
    override fun apply(t1: WelfareCenterResult, t2: WelfareBookResult): Pair<WelfareCenterResult, WelfareBookResult> {
        return Pair<WelfareCenterResult, WelfareBookResult>(t1, t2)
    }
}
