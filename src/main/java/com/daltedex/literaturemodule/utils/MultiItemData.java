/*
 * Wraps any object with an item type code so that a multi-type adapter list can pick a layout for
 * each entry.
 */
package com.daltedex.literaturemodule.utils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public final class MultiItemData implements MultiItemEntity {
    private Object data;
    private int itemTypeCode;

    public MultiItemData(Object data2, int itemTypeCode2) {
        this.data = data2;
        this.itemTypeCode = itemTypeCode2;
    }

    public final Object getData() {
        return this.data;
    }

    public final int getItemTypeCode() {
        return this.itemTypeCode;
    }

    /**
     * Returns the same code as getItemTypeCode; this is the method the adapter library reads.
     */
    @Override
    public int getItemType() {
        return this.itemTypeCode;
    }
}
