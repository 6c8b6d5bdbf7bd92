/*
 * Loads the list of reader fonts and hands it to the font settings view. loadFonts asks the model
 * that getModelClass names for its fonts stream. It ties the stream to the view's lifecycle and
 * runs it with the io-to-main transformer, so results reach the view on the main thread. On
 * success the font list goes to showFonts. The error handlers use the error message of the failed
 * request.
 */
package com.daltedex.literaturemodule.book.read.presenter

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.read.contract.ReadFontsModel
import com.daltedex.literaturemodule.book.read.contract.ReadFontsPresenter
import com.daltedex.literaturemodule.book.read.contract.ReadFontsView
import com.daltedex.literaturemodule.book.read.model.FontModel

class FontSettingPresenter : BasePresenter<ReadFontsView, ReadFontsModel>(), ReadFontsPresenter {

    override fun getModelClass(): Class<out ReadFontsModel>?  = FontModel::class.java

    override fun loadFonts() {
        // Nothing is fetched when getModel returns null.
        getModel()?.fetchFonts()
            ?.compose(LifecycleTransformers.bindUntilDestroy(getView()))
            ?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeNet {
                onSubscribe { }
                onSuccess {
                    getView()?.showFonts(it)
                }
                onError { }
                onError {
                    getView()?.onFontSelected(it.errorMsg.toString())
                }
            }
    }
}
