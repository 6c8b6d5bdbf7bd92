/*
 * Shelf model that adds no behavior of its own to BaseModel beyond implementing ShelfModel.
 */
package com.daltedex.literaturemodule.book.shelf.model;

import com.daltedex.library.mvp.model.BaseModel;
import com.daltedex.literaturemodule.book.shelf.contract.ShelfModel;

public final class ShelfModelImpl extends BaseModel implements ShelfModel {
    public ShelfModelImpl() {
    }
}
