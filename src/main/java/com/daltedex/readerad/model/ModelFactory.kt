/*
 * Maps a fixed view tag to an ad view: only "Unlock" yields a ChapterUnlockView, and any other tag
 * yields null.
 */
package com.daltedex.readerad.model

import android.content.Context

import com.daltedex.readerad.ui.AdBaseView
import com.daltedex.readerad.ui.ChapterUnlockView

class ModelFactory {
    companion object{

        /**
         * 用固定的tag获得指定view
         * Unlock 对应 ChapterUnlockView
         */
        fun <T:AdBaseView> createView(viewTag: String,viewType:Int,context: Context):T?{
            // The result is cast to the caller's T without a check, so T must match the type that
            // gets created.
            return when(viewTag){
                "Unlock"->{
                    ChapterUnlockView(context,viewType,viewTag)
                }
                else->null
            } as T?
        }

    }
}
