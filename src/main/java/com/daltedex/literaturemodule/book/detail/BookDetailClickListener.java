package com.daltedex.literaturemodule.book.detail;

import android.view.View;

public interface BookDetailClickListener {

    /**
     * Takes the clicked View. The name differs from View.OnClickListener.onClick.
     */
    void onClick2(View view);
}
