/*
 * Marker model contract for the shelf that adds nothing to MvpModel.
 */
package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpModel;

public interface ShelfModel extends MvpModel {
}
