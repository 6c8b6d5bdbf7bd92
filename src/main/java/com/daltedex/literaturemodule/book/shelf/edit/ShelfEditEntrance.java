/*
 * Serializable holder for a nullable Long book id, which is read and written through getBooId and
 * setBooId.
 */
package com.daltedex.literaturemodule.book.shelf.edit;

import java.io.Serializable;

public final class ShelfEditEntrance implements Serializable {
    private Long booId;

    public final Long getBooId() {
        return booId;
    }

    public final void setBooId(Long booId) {
        this.booId = booId;
    }
}
