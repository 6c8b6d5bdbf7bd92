package com.daltedex.literaturemodule.book.detail;

import android.view.View;

public interface BookDetailClickListener {

    /**
     * Takes the clicked View.
     */
    void onClick(View view);
}
