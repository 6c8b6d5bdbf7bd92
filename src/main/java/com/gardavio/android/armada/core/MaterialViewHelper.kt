/*
 * Registers a view as the click target of an embedded strip material. Each registration first
 * recycles the implementation, so repeat calls start over. It then makes a Button call-to-action
 * non-clickable, passes the context and view to the implementation's canRender, and tags the view
 * with CLICK_TAG.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.Button
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.impl.StripMaterial as EmbeddedMaterialImpl
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaLog

/**
 * Material accessible view management
 */
class MaterialViewHelper(private val mEmbeddedMaterialImpl: EmbeddedMaterialImpl) {

    companion object {
        private val TAG = "MaterialViewHelper"
    }

    fun release() {
        mEmbeddedMaterialImpl.recycle()
    }

    /**
     * Mark the view that needs to respond to AD click events and the internal Tag to prohibit
     *  duplicate settings
     */
    fun registerClickView(
        context: Context,
        view: View,
        adViewProvider: AdViewProvider?,
        clickElements: List<MaterialViewElement>
    ) {
        //logical: prohibit repeated operations
        release()

        if (ArmadaManager.debugEnabled) {
            ArmadaLog.infoWithTag(
                TAG,
                "registerClickView ---> context: $context view: $view template: $adViewProvider clickElements: $clickElements"
            )
        }

        adViewProvider?.let {
            val cta = it.getCTAView(view)
            // Only a Button call-to-action loses clickability; other view types keep their own
            // handling.
            if (cta is Button) {
                cta.isClickable = false
            }
        }

        // The Boolean from canRender is ignored; the view is tagged either way, replacing any
        // earlier tag.
        bindClickView(context, view)

        view.tag = "CLICK_TAG"
    }

    private fun bindClickView(context: Context, view: View): Boolean {
        return mEmbeddedMaterialImpl.canRender(context, view)
    }
}
