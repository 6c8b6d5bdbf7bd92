/*
 * Data contract that emits reader fonts as a single RespFonts value and takes no input.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts;

import io.reactivex.Observable;

public interface ReadFontsModel extends MvpModel {

    Observable<RespFonts> fetchFonts();
}
