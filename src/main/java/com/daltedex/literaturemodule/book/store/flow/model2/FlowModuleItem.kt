/*
 * Pairs a nullable FlowRankItem with a module name, and its override of a() always returns null.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.stx.xhb.androidx.c.a_2

class FlowModuleItem(
        val module: FlowRankItem?,
        val moduleName: String
) : a_2 {

    override fun a(): String? {
        return null
    }
}
