/*
 * Callbacks for a category listing, each carrying gender type, category, title and page, so every
 * outcome (books, page, error, empty) names the listing it belongs to.
 */
package com.daltedex.literaturemodule.book.category;

import java.util.List;

public interface CategoryView {

    void showCategoryBooks(int genderType, int category, String title, int page);

    void showCategoryTags(int genderType, List<Long> tagIds, List<Integer> quantity);

    void showCategoryPage(int genderType, int category, String title, int page);

    void showCategoryError(int genderType, int category, String title, int page);

    void showCategoryEmpty(int genderType, int category, String title, int page);
}
