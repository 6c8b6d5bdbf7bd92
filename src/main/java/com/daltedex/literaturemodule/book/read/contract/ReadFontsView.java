/*
 * Font view: renders fetched RespFonts and is told of a selected font through a string.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts;

public interface ReadFontsView extends MvpView{

    void showFonts(RespFonts fonts);

    void onFontSelected(String s);
}
