/*
 * Empty model contract that only inherits MvpModel and declares no data calls.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpModel;

public interface ReadModel extends MvpModel {

}
