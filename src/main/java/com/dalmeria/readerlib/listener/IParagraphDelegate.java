/*
 * Callbacks through which a paragraph panel is fed ParagraphData, asked whether it can show for a
 * page, then shown or dismissed.
 */
package com.dalmeria.readerlib.listener;

import com.dalmeria.readerlib.model.PageData;
import com.dalmeria.readerlib.model.ParagraphData;

public interface IParagraphDelegate {
    boolean canShow(PageData pageData);

    void dismiss();

    boolean isShowing();

    void setParagraphData(ParagraphData paragraphData);

    void show();
}
